package com.ralveto.qstiles.settings

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Serves the module's settings to other processes under [ModuleSettings.AUTHORITY].
 *
 * System UI reads the outline width from column 0. Only packages that
 * [ModuleSettings.acceptsWriter] allows may change it; any other writer is refused.
 */
class ModuleSettingsProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    /** One row holding the stored outline width. */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val context = context ?: return null
        return MatrixCursor(arrayOf(ModuleSettings.COLUMN_OUTLINE_WIDTH), 1).apply {
            addRow(arrayOf<Any>(ModuleSettings.outlineWidth(context)))
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        if (write(values) > 0) ModuleSettings.URI else null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = write(values)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    /**
     * Stores the outline width from [values]; ModuleSettings clamps it and wakes the readers.
     * Returns the number of settings written.
     */
    private fun write(values: ContentValues?): Int {
        // Any package acceptsWriter does not name is refused before its values are read.
        val caller = callingPackage
        if (!ModuleSettings.acceptsWriter(caller)) {
            throw SecurityException("$caller may not change the module's settings")
        }
        val context = context ?: return 0
        val dp = values?.getAsFloat(ModuleSettings.COLUMN_OUTLINE_WIDTH) ?: return 0
        ModuleSettings.setOutlineWidth(context, dp)
        return 1
    }
}
