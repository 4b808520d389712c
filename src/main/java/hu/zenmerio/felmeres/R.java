package hu.zenmerio.felmeres;

public final class R {
    private R() {}

    public static final class drawable {
        public static int button_camera = 0x7f070057;
        public static int button_danger = 0x7f070058;
        public static int button_primary = 0x7f070059;
        public static int button_secondary = 0x7f07005a;
        public static int ic_t2_foreground = 0x7f070061;
        public static int photo_row = 0x7f07006f;
        public static int survey_badge = 0x7f070070;
        public static int survey_card = 0x7f070071;
        private drawable() {}
    }

    public static final class color {
        public static int survey_background = 0x7f050054;
        public static int survey_surface = 0x7f050061;
        public static int survey_border = 0x7f050055;
        public static int survey_text = 0x7f050062;
        public static int survey_muted = 0x7f05005b;
        public static int survey_primary = 0x7f05005c;
        public static int survey_primary_pressed = 0x7f05005d;
        public static int survey_soft = 0x7f05005f;
        public static int survey_soft_pressed = 0x7f050060;
        public static int survey_danger = 0x7f050056;
        public static int button_light_text = 0x7f050029;
        public static int button_dark_text = 0x7f050028;
        public static int button_danger_text = 0x7f050027;
        public static int survey_green = 0x7f050059;
        public static int survey_green_pressed = 0x7f05005a;
        public static int survey_selected = 0x7f05005e;
        public static int survey_disabled = 0x7f050057;
        public static int survey_disabled_text = 0x7f050058;
        public static int t2_icon_background = 0x7f050069;
        private color() {}
    }

    public static final class layout {
        public static int activity_camera = 0x7f0b001c;
        public static int activity_central_survey = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_range = 0x7f0b001f;
        public static int activity_survey = 0x7f0b0020;
        public static int item_central_survey_action = 0x7f0b0024;
        private layout() {}
    }

    public static final class id {
        public static int activatePhone = 0x7f080039;
        public static int activation = 0x7f08003a;
        public static int activationCode = 0x7f08003b;
        public static int btnAck = 0x7f080044;
        public static int btnBegin = 0x7f080045;
        public static int btnCamera = 0x7f080046;
        public static int btnCapture = 0x7f080047;
        public static int btnCentral = 0x7f080048;
        public static int btnComplete = 0x7f080049;
        public static int btnDeleteLast = 0x7f08004a;
        public static int btnDeletePhoto = 0x7f08004b;
        public static int btnDone = 0x7f08004c;
        public static int btnExport = 0x7f08004d;
        public static int btnImport = 0x7f08004e;
        public static int btnLegacy = 0x7f08004f;
        public static int btnNext = 0x7f080050;
        public static int btnPrev = 0x7f080051;
        public static int btnStart = 0x7f080052;
        public static int checkUpdate = 0x7f080055;
        public static int composeRoute = 0x7f08005b;
        public static int legacySection = 0x7f08007b;
        public static int listPhotos = 0x7f08007f;
        public static int previewView = 0x7f08008e;
        public static int progressSurvey = 0x7f08008f;
        public static int refreshPermissions = 0x7f080093;
        public static int routeActions = 0x7f080097;
        public static int routeCards = 0x7f080098;
        public static int savedRoutes = 0x7f080099;
        public static int spEnd = 0x7f0800ad;
        public static int spStart = 0x7f0800ae;
        public static int status = 0x7f0800b5;
        public static int surveyContent = 0x7f0800b8;
        public static int tvCount = 0x7f0800d3;
        public static int tvDeceased = 0x7f0800d4;
        public static int tvDetails = 0x7f0800d5;
        public static int tvGraveCode = 0x7f0800d6;
        public static int tvLocation = 0x7f0800d7;
        public static int tvPhotoInfo = 0x7f0800d8;
        public static int tvProgress = 0x7f0800d9;
        public static int tvPublication = 0x7f0800da;
        public static int tvSessionCount = 0x7f0800db;
        public static int tvStatus = 0x7f0800dc;
        public static int tvSurveyDatabase = 0x7f0800dd;
        public static int uploadErrors = 0x7f0800e1;
        public static int uploadImmediately = 0x7f0800e2;
        public static int uploadPending = 0x7f0800e3;
        public static int wifiOnly = 0x7f0800ec;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class style {
        public static int TextAppearance_Zenmerio_Label = 0x7f0e00f1;
        public static int Theme_Temeto2Felmeres = 0x7f0e010b;
        public static int Widget_Zenmerio_Button = 0x7f0e0160;
        public static int Widget_Zenmerio_Button_Camera = 0x7f0e0161;
        public static int Widget_Zenmerio_Button_Danger = 0x7f0e0162;
        public static int Widget_Zenmerio_Button_Primary = 0x7f0e0163;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int update_paths = 0x7f100002;
        private xml() {}
    }

}
