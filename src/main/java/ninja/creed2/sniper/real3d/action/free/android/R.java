package ninja.creed2.sniper.real3d.action.free.android;

/* Wrapper class that holds the resource ids of the application. */
public final class R
{
  private R() {}

  public final static class string
  {
    private string() {}
    public static int app_name = 2131886114;
    public static int google_app_id = 2131886245;
    public static int gcm_defaultSenderId = 2131886243;
    public static int google_api_key = 2131886244;
    public static int google_storage_bucket = 2131886247;
    public static int project_id = 2131886337;
    public static int google_crash_reporting_api_key = 2131886246;
    public static int game_view_content_description = 2131886242;
  }

  public final static class drawable
  {
    private drawable() {}
    public static int splash = 2131231212;
  }

  public final static class layout
  {
    private layout() {}
    public static int activity_splash = 2131558429;
    public static int activity_main = 2131558428;
  }

  public final static class xml
  {
    private xml() {}
    public static int backup_rules = 2132082688;
    public static int data_extraction_rules = 2132082690;
    public static int network_security_config = 2132082692;
  }

  public final static class mipmap
  {
    private mipmap() {}
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689475;
    public static int ic_launcher_background = 2131689473;
    public static int ic_launcher_foreground = 2131689474;
  }

  public final static class color
  {
    private color() {}
    public static int purple_200 = 2131099863;
    public static int purple_500 = 2131099864;
    public static int purple_700 = 2131099865;
    public static int teal_200 = 2131099878;
    public static int teal_700 = 2131099879;
    public static int black = 2131099702;
    public static int white = 2131099901;
  }

  public final static class id
  {
    private id() {}
    public static int main_layout_container = 2131362174;
  }

  public final static class style
  {
    private style() {}
    public static int Theme_NinjaAndroidGP = 2131951979;
  }
}
