/*
 * Gives a ShapeDrawable a horizontal shader that is rebuilt on every resize. It delegates to
 * HookSurfaceDrawable's equal-slice shader with the stored color list and alpha byte.
 */
package com.ralveto.qstiles.hooks;

import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import java.util.List;

public final class GradientDividerShaderFactory extends ShapeDrawable.ShaderFactory {
    final List<Integer> clean;
    final int alphaByte;

    GradientDividerShaderFactory(List<Integer> clean, int alphaByte) {
        this.clean = clean;
        this.alphaByte = alphaByte;
    }

    @Override
    public Shader resize(int width, int height) {
        // Width is coerced to at least 1 before it is passed, so a zero-width resize never passes
        // 0; height is not used.
        return HookSurfaceDrawable.Companion.equalSliceHorizontalShader(0.0f, 0.0f, Math.max(width, 1.0f), this.clean, this.alphaByte);
    }
}
