package com.zendarix.zendarix.sayac;

/**
 * Action strings carried by intents sent to sayac_service; senders must use exactly this text for
 * a match.
 */
public class Preferences { 

    public static String INITIALIZE = "INITIALIZE";     // çalışma öncesi kurulmuştur

    public static String START = "START";               // kurulduktan sonra çalışmaya hazır

    public static String STOP = "STOP";                 // durdurma

    public static String PAUSE = "PAUSE";

    public static String CONTINUE = "CONTINUE";

    public static String UPDATE = "UPDATE";             // veri güncelleme

    public static String DESTROY = "DESTROY";

    public static String BOOT_COMPLETED = "BOOT_COMPLETED";

    /**
     * Some values contain spaces while UPDATE_VIEW_RANGE uses underscores; only the exact string
     * matters.
     */
    public static String UPDATE_ROTATION = "UPDATE ROTATION";       // yatay görünümü güncelleme

    public static String UPDATE_SIZE = "UPDATE SIZE";               // görünümü büyük küçük yapma

    public static String UPDATE_OPACITY = "UPDATE OPACITY";         //açıklık ayarı

    public static String UPDATE_FONT = "UPDATE FONT";               //font seçimi için

    public static String UPDATE_FONT_COLOR = "UPDATE FONT COLOR";   // font rengi için

    public static String UPDATE_START_VIEW_TIME = "UPDATE START VIEW TIME";

    public static String UPDATE_VIEW_RANGE = "UPDATE_VIEW_RANGE";   // görünüm aralığını güncelleme


}
