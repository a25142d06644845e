package dk.elvabex.pos.sunmicustomerdisplay;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int white = 2131035072;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int mobilepay_logo = 2131165422;
    }

    public static final class id {
        private id() {
        }

        public static int emailInput = 2131230902;
        public static int errorText = 2131230909;
        public static int imgWatermark = 2131230955;
        public static int linesContainer = 2131230975;
        public static int listDisplays = 2131230976;
        public static int loginButton = 2131230979;
        public static int loginProgress = 2131230980;
        public static int main = 2131230982;
        public static int mobilePayAmount = 2131231012;
        public static int mobilePayLogo = 2131231013;
        public static int mobilePayOverlay = 2131231014;
        public static int mobilePayQr = 2131231015;
        public static int passwordInput = 2131231102;
        public static int paymentsContainer = 2131231106;
        public static int scrollLines = 2131231136;
        public static int txtClock = 2131231243;
        public static int txtCustomer = 2131231244;
        public static int txtLinePrice = 2131231245;
        public static int txtLineText = 2131231246;
        public static int txtStatus = 2131231247;
        public static int txtTotal = 2131231248;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_customer_display = 2131427356;
        public static int activity_display_selection = 2131427357;
        public static int activity_main = 2131427358;
        public static int row_display_line = 2131427440;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_ElvabexPOSSunmiCustomerDisplay = 2131755096;
        public static int Theme_ElvabexPOSSunmiCustomerDisplay = 2131755688;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
