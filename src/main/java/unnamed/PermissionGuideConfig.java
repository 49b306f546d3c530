package unnamed;

/**
 * The app's icon and title for the battery-optimisation guide (SettingActivity).
 */
public class PermissionGuideConfig
{
    public int iconRes;
    public String title;
    public boolean forceShow;
}
