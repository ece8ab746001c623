/*
 * Six constants whose stored index equals their declaration position, 0 to 5.
 */
package menu;

public enum TapMenu {
    tap_menu01(0),
    tap_menu02(1),
    tap_menu03(2),
    tap_menu04(3),
    tap_menu05(4),
    tap_menu06(5),;

    private int index;
    TapMenu(int index) {
        this.index=index;
    }
    public int getIndex() {
        return index;
    }
}
