// Stand-in for Compose Material 3's tooltip state (a library of the hooked host app, absent here).
package androidx.compose.material3;

public interface TooltipState {}
