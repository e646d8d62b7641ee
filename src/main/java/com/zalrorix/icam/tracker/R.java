package com.zalrorix.icam.tracker;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int OFFLINE = 2131034112;
        public static int ONLINE = 2131034113;
        public static int black = 2131034147;
        public static int colorAccent = 2131034162;
        public static int colorPrimary = 2131034163;
        public static int colorPrimaryDark = 2131034164;
        public static int ic_launcher_background = 2131034224;
        public static int white = 2131035074;
    }

    public static final class drawable {
        private drawable() {}

        public static int custom_button = 2131165333;
        public static int custom_text_layout = 2131165334;
        public static int ic_add_photo = 2131165342;
        public static int ic_back = 2131165344;
        public static int ic_camera = 2131165351;
        public static int ic_image = 2131165356;
        public static int ic_info = 2131165357;
        public static int ic_launcher_background = 2131165359;
        public static int ic_launcher_foreground = 2131165360;
        public static int ic_login = 2131165361;
        public static int ic_logout = 2131165362;
        public static int ic_refresh = 2131165371;
        public static int ic_settings = 2131165373;
        public static int ic_upload = 2131165374;
        public static int logo_white = 2131165375;
        public static int placeholder_image = 2131165449;
        public static int tracker_logo = 2131165453;
    }

    public static final class font {
        private font() {}

        public static int montserratblack = 2131230720;
        public static int montserratbold = 2131230721;
    }

    public static final class id {
        private id() {}

        public static int back = 2131296352;
        public static int btnCapture = 2131296365;
        public static int cameraPreview = 2131296369;
        public static int caption = 2131296371;
        public static int controlPanel = 2131296401;
        public static int dnsMedia = 2131296431;
        public static int footer = 2131296475;
        public static int header = 2131296488;
        public static int infoBar = 2131296510;
        public static int item_caption = 2131296515;
        public static int item_id = 2131296516;
        public static int layout_loginForm = 2131296522;
        public static int listNodes = 2131296531;
        public static int loginPanel = 2131296533;
        public static int logo = 2131296534;
        public static int logoutPanel = 2131296535;
        public static int messagePanel = 2131296563;
        public static int pBar = 2131296640;
        public static int photoBlock = 2131296653;
        public static int photoFrame = 2131296654;
        public static int previewImage = 2131296659;
        public static int serviceButton = 2131296697;
        public static int toolbar = 2131296772;
        public static int txtDriverName = 2131296788;
        public static int txtDriverNum = 2131296789;
        public static int txtListHeading = 2131296790;
        public static int txtMessage = 2131296791;
        public static int txtVideoID = 2131296792;
        public static int txt_cartid = 2131296793;
        public static int txt_electionid = 2131296794;
        public static int txt_monitorid = 2131296795;
        public static int txt_nodeid = 2131296796;
        public static int txt_pass = 2131296797;
        public static int txt_seatid = 2131296798;
        public static int uploadButton = 2131296803;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
        public static int activity_photo = 2131492893;
        public static int activity_photo_upload = 2131492894;
        public static int activity_registration = 2131492895;
        public static int activity_settings = 2131492896;
        public static int activity_splash = 2131492897;
        public static int alert_layout = 2131492898;
        public static int listview_item_layout = 2131492917;
        public static int listview_layout = 2131492918;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {}

        public static int APP_PREF_NAME = 2131755008;
        public static int GPS_INTERVAL = 2131755009;
        public static int NODE_ID = 2131755010;
        public static int REGISTERED = 2131755011;
        public static int REGISTER_ID = 2131755012;
        public static int REGISTRATION_STATUS = 2131755013;
        public static int SERVICE_STARTED = 2131755014;
        public static int app_name = 2131755043;
        public static int company = 2131755081;
        public static int tag_line = 2131755218;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Icamtracker = 2131820632;
        public static int Theme_Icamtracker = 2131821165;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
