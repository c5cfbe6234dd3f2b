/*
 * A plain mutable holder read by SystemBarsController.applyAppearance; a new instance, with its 0
 * and null defaults, leaves everything unchanged.
 */
package unnamed;

/** The bars' look as the UI side sends it; a style of 0 and null fields leave that part as it is. */
public final class SystemBarAppearance {
    public int statusBarStyle;
    public int navigationBarStyle;
    public Integer statusBarColor;
    public Integer navigationBarColor;
    public Integer navigationBarDividerColor;
    public Boolean statusBarContrastEnforced;
    public Boolean navigationBarContrastEnforced;
}
