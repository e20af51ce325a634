/*
 * Static final int style resource IDs for notification text appearances and action widgets, used
 * wherever Android APIs take a style resource reference.
 */
package androidx.legacy.coreutils;

public final class R$style {
  /**
   * The compiler inlines these constants into every class that reads them, so a changed value
   * requires recompiling those classes.
   */
  public static final int TextAppearance_Compat_Notification = 0x7f0e00f0;
  public static final int TextAppearance_Compat_Notification_Info = 0x7f0e00f1;
  public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0e00f3;
  public static final int TextAppearance_Compat_Notification_Time = 0x7f0e00f6;
  public static final int TextAppearance_Compat_Notification_Title = 0x7f0e00f8;
  public static final int Widget_Compat_NotificationActionContainer = 0x7f0e0165;
  public static final int Widget_Compat_NotificationActionText = 0x7f0e0166;
  /**
   * The private constructor keeps other classes from instantiating this constants holder.
   */
  private R$style() {
  }
}
