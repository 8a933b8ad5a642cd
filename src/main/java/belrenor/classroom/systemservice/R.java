package belrenor.classroom.systemservice;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int ll=0x7f060000;
    }
    public static final class layout {
        public static final int activity_device_admin=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_notification_content=0x7f050001;
    }
    public static final class xml {
        public static final int enterprise_device_admin=0x7f040000;
    }
}
