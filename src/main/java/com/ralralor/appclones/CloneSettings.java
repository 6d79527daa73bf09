/*
 * Holds every option for one app clone as public mutable fields with initial values, along with
 * the enums and small value classes those fields use. An instance can be copied deeply with copy,
 * which round-trips it through Java serialization, or shallowly with clone. It is compared, hashed
 * and printed field by field through reflection. JSON is read with the Gson built by newGson,
 * whose adapter also accepts a plain boolean where a LargerAspectRatios name is expected.
 * setPackageDefaults then fills fields still null, forces a few per-package options, and carries
 * the deprecated flags into the fields that replace them.
 */
package com.ralralor.appclones;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * copy depends on every field type, nested classes included, being Serializable; a new field whose
 * type is not serializable makes SerializationUtils.clone throw at run time, not at compile time.
 */
public class CloneSettings implements Serializable, Cloneable {
    /**
     * iconRotation and iconHue below start from the literal 180, not from these constants, so
     * changing a constant here does not change those initial values.
     */
    public static final int DEFAULT_ROTATION = 180;
    public static final int DEFAULT_HUE = 180;
    /**
     * Unlike hue and rotation, iconSaturation and iconLightness are initialised from these
     * constants, so changing them changes the initial values too.
     */
    public static final float DEFAULT_SATURATION = 0.0f;
    public static final float DEFAULT_LIGHTNESS = 0.0f;
    /**
     * Color.GRAY is a packed ARGB int. gpsJoystickColor and floatingBackButtonColor start from
     * this constant, while joystickPointerColor starts from DEFAULT_JOYSTICK_POINTER_COLOR, so the
     * two can be changed apart.
     */
    public static final int DEFAULT_FLOATING_VIEW_COLOR = Color.GRAY;
    public static final int DEFAULT_JOYSTICK_POINTER_COLOR = Color.GRAY;
    public String name;
    public String processName;
    public int versionCode;
    public String versionName;
    public String sharedUserId;
    public boolean replaceLauncherIcon;
    /**
     * All three clone counters start at 1, not 0, in a new instance and in JSON that omits them.
     */
    public int cloneNumber = 1;
    public int fromCloneNumber = 1;
    public int toCloneNumber = 1;
    public boolean incognitoMode;
    public boolean autoIncognitoMode;
    public boolean incognitoKeyboard;
    public IconEffect iconEffect = IconEffect.NONE;
    public int iconHue = 180;
    public float iconSaturation = DEFAULT_SATURATION;
    public float iconLightness = DEFAULT_LIGHTNESS;
    public int iconRotation = 180;
    /**
     * These boxed fields can hold null as well as a value, unlike the primitive flags around them.
     * No code in this class assigns them, so a new instance holds null in each.
     */
    public Float setBrightnessOnStart;
    public Boolean autoRotate;
    public Boolean wifiState;
    public Boolean bluetoothState;
    public boolean restoreBrightnessOnExit;
    public boolean restoreAutoRotateOnExit;
    public boolean restoreWifiStateOnExit;
    public boolean restoreBluetoothStateOnExit;
    public boolean disableBackgroundNetworking;
    public String badge = "";
    /**
     * Each set is a HashSet, so duplicate strings collapse and order is not kept. Equality
     * compares them by content through reflectionEquals.
     */
    public Set<String> removePermissions = new HashSet<>();
    public Set<String> addPermissions = new HashSet<>();
    public Set<String> addReceivers = new HashSet<>();
    public Set<String> addActivities = new HashSet<>();
    /**
     * Though deprecated, this set is still initialised and still takes part in copy, equals,
     * hashCode and toString, like every other instance field.
     */
    @Deprecated
    public Set<String> addProviders = new HashSet<>();
    public boolean disableWakeLocks;
    public boolean replaceNotificationIcon;
    public boolean removeNotificationIcon;
    public boolean removeNotificationActions;
    public boolean batchAppendCloneNumber;
    public boolean activitiesMonitor;
    public boolean lowMemoryMode;
    public boolean makeCameraApp;
    public boolean interpretedMode;
    public boolean autoRemoveFromRecents;
    public boolean localActivities;
    /**
     * Both coordinates are boxed Doubles, so each is null until set. A latitude of 0.0 is
     * therefore a real value, not an unset one.
     */
    public Double spoofLocationLatitude;
    public Double spoofLocationLongitude;
    public int spoofLocationInterval = 10;
    public boolean gpsJoystick;
    public HorizontalAlignment gpsJoystickHorizontalAlignment = HorizontalAlignment.LEFT;
    public VerticalAlignment gpsJoystickVerticalAlignment = VerticalAlignment.BOTTOM;
    public FloatingViewSize gpsJoystickSize = FloatingViewSize.MEDIUM;
    public int gpsJoystickColor = DEFAULT_FLOATING_VIEW_COLOR;
    public float gpsJoystickOpacity = 1.0f;
    public float gpsJoystickMaxSpeed = 1.5f;
    public boolean stealthMode;
    public boolean stealthModeUseFingerprint;
    public boolean makeWatchApp;
    public boolean requestIgnoreBatteryOptimizations;
    public boolean batchSetBadge;
    /**
     * Mutable collection fields are owned by this instance. clone shares the same collection
     * objects with the copy, while copy gives the new instance its own.
     */
    public Set<String> hideOtherApps = new HashSet<>();
    public RotationLock rotationLock = RotationLock.NONE;
    public boolean ignoreUpdates;
    public boolean pressBackAgainToExit;
    public boolean debugUtils;
    public boolean waitForDebugger;
    public Boolean dismissableDialogs;
    public boolean showNotificationTime;
    public String language = "";
    /**
     * Lists keep insertion order. ArrayList equality depends on order, so two settings with the
     * same replacements in a different order are not equal.
     */
    public List<ScreenTextReplacement> screenTextReplacements = new ArrayList<>();
    public List<ViewModification> viewModifications = new ArrayList<>();
    public float floatingAppOpacity = 1.0f;
    public LargerAspectRatios largerAspectRatios = LargerAspectRatios.NO_CHANGE;
    public boolean hideFromClonedApps;
    public boolean googlePlayServicesWorkaround;
    public float densityDpiScale = 1.0f;
    public float fontScale = 1.0f;
    public boolean changeAndroidId;
    public String customAndroidId;
    public int changeAndroidIdSeed;
    public boolean randomAndroidId;
    public boolean flipIcon;
    public boolean showOnLockScreen;
    public boolean splashScreen;
    public float splashScreenMargin = 0.3f;
    public int splashScreenDuration = 3;
    public boolean preserveExpansionFiles;
    public int splashScreenBackgroundColor = Color.WHITE;
    public boolean showAppInfoNotification;
    /**
     * Null here differs from any colour int, including 0. That is why navigationBarColor,
     * statusBarColor, toolbarColor and notificationColor are boxed.
     */
    public Integer navigationBarColor;
    public boolean navigationBarColorUseStatusBarColor;
    public boolean pictureInPictureSupport;
    public boolean pictureInPictureNotification;
    public boolean pictureInPictureLongPress;
    public boolean largeHeapSupport;
    public boolean roundIconSupport;
    public WelcomeMessageMode welcomeMessageMode = WelcomeMessageMode.DIALOG;
    public int welcomeMessageDelay = 2000;
    public Integer statusBarColor;
    public boolean keepAppLabel;
    public Integer toolbarColor;
    public boolean toolbarColorUseStatusBarColor;
    public KeyboardAdjust keyboardAdjust = KeyboardAdjust.NO_CHANGE;
    public String facebookLoginBehavior;
    public String twitterLoginBehavior;
    public boolean showOnSecondaryDisplay;
    public List<String> showOnSecondaryDisplayActivitiesNames = new ArrayList<>();
    public boolean flipIconVertically;
    public VolumeRockerLocker volumeRockerLocker = VolumeRockerLocker.NONE;
    public VolumeControlIndicator volumeControlIndicator = VolumeControlIndicator.NO_CHANGE;
    public int volumeControlIndicatorStep = 1;
    public AudioPlaybackCapture audioPlaybackCapture = AudioPlaybackCapture.NO_CHANGE;
    public boolean simpleNotifications;
    public String singleNotificationCategory;
    public boolean leanbackLauncherSupport;
    public boolean persistentApp;
    public boolean persistentAppAccessibilityService;
    public boolean floatingApp;
    public boolean floatingAppLowerTargetSdk;
    public int minSdkVersion;
    public int targetSdkVersion;
    public boolean noKill;
    public boolean floatingBackButton;
    public FloatingViewSize floatingBackButtonSize = FloatingViewSize.MEDIUM;
    public boolean floatingBackButtonPositionPerScreen;
    public boolean floatingBackButtonDoubleBackTap;
    public FloatingBackButtonLongPressAction floatingBackButtonLongPressAction = FloatingBackButtonLongPressAction.NONE;
    public int floatingBackButtonColor = DEFAULT_FLOATING_VIEW_COLOR;
    public float floatingBackButtonOpacity = 0.5f;
    public boolean disableClearTextNetworking;
    public int pictureInPictureKeyCode;
    public Boolean webViewSafeBrowsing;
    public boolean allowTextSelection;
    public boolean makeDebuggable;
    public boolean makeAssistApp;
    public boolean redirectExternalStorage;
    /**
     * When this name is non-empty, setPackageDefaults switches redirectExternalStorage on,
     * whatever value that flag held before.
     */
    public String externalStorageEncapsulationName;
    public boolean useAndHook;
    public boolean clearCacheOnExit;
    public boolean clearCacheWhenNotUsed;
    public boolean hideScreenMirroring;
    public Action longPressBackAction = Action.NONE;
    public String longPressBackActionParam;
    public int fakeBatteryLevel;
    public boolean confirmExit;
    public boolean disableInAppSearch;
    public boolean hidePasswordCharacters;
    public boolean muteMic;
    @Deprecated
    public boolean changeImeiImsi;
    public String customImei;
    public String customImsi;
    /**
     * No initializer, so this and the other three ChangeMode fields stay null until
     * setPackageDefaults derives them.
     */
    public ChangeMode changeImei;
    public boolean changeImeiRandomizeClone;
    public ChangeMode changeImsi;
    public boolean changeImsiRandomizeClone;
    @Deprecated
    public boolean hideImei;
    @Deprecated
    public boolean hideImsi;
    public boolean disableNewPictureVideoEvents;
    public boolean leanbackBannerImage;
    public boolean fakeCalculator;
    public String fakeCalculatorCode;
    public boolean hideRoot;
    public Action shakeAction = Action.NONE;
    public String shakeActionParam;
    public ShakeSensitivity shakeSensitivity = ShakeSensitivity.NORMAL;
    public boolean disableNestedScrolling;
    public boolean hideVpnConnection;
    public boolean launchQuickSettingsTile;
    @Deprecated
    public boolean hideWifiMacAddress;
    public String customWifiMacAddress;
    /**
     * The MAC-address legacy flags can only lead to HIDE or NO_CHANGE. RANDOM and CUSTOM are never
     * derived for them in this class.
     */
    public ChangeMode changeWifiMacAddress;
    public boolean changeWifiMacAddressRandomizeClone;
    @Deprecated
    public boolean hideBluetoothMacAddress;
    public String customBluetoothMacAddress;
    public ChangeMode changeBluetoothMacAddress;
    public boolean changeBluetoothMacAddressRandomizeClone;
    public int fakeDateDay;
    public int fakeDateMonth;
    public int fakeDateYear;
    public Action fingerprintTapAction = Action.NONE;
    public String fingerprintTapActionParam;
    public Action fingerprintLongTapAction = Action.NONE;
    public String fingerprintLongTapActionParam;
    public boolean blockByDefault;
    public boolean hideGooglePlayServices;
    public String launchFromBrowserScheme;
    public String customCertificate;
    public boolean enableTvVersion;
    @Deprecated
    public String googleMapsApiKey;
    public boolean disableChromecastButton;
    public boolean fakeCamera;
    public boolean toastPosition;
    public boolean hidePowerSavingMode;
    public Action volumeUpKeyAction = Action.NONE;
    public String volumeUpKeyActionParam;
    public Action volumeDownKeyAction = Action.NONE;
    public String volumeDownKeyActionParam;
    public Action volumeUpDownKeyAction = Action.NONE;
    public String volumeUpDownKeyActionParam;
    public List<String> blockActivitiesNames = new ArrayList<>();
    public AllowBackup allowBackup = AllowBackup.NO_CHANGE;
    public List<String> bundleFilesDirectories = new ArrayList<>();
    public List<String> deleteFilesDirectoriesOnExit = new ArrayList<>();
    public int clearCacheWhenNotUsedValue = 3;
    /**
     * Together with clearCacheWhenNotUsedValue, this forms a count plus a unit. With the initial
     * values the pair reads as 3 DAYS.
     */
    public TimeUnit clearCacheWhenNotUsedTimeUnit = TimeUnit.DAYS;
    public Map<String, String> addLauncherIcons = new HashMap<>();
    public AutoStart autoStart = AutoStart.NO_CHANGE;
    @Deprecated
    public boolean disableAutoStart;
    public boolean trustAllCertificates;
    public String openLinksWith;
    public boolean hideNotch;
    public Set<String> deviceLockDeviceIdentifiers = new HashSet<>();
    public StartExitAction penDetachedEventAction = StartExitAction.NONE;
    public StartExitAction penInsertedEventAction = StartExitAction.NONE;
    public StartExitAction penButtonPressedEventAction = StartExitAction.NONE;
    public StartExitAction headphonesPluggedEventAction = StartExitAction.NONE;
    public StartExitAction headphonesUnpluggedEventAction = StartExitAction.NONE;
    public StartExitAction powerConnectedEventAction = StartExitAction.NONE;
    public StartExitAction powerDisconnectedEventAction = StartExitAction.NONE;
    public boolean disableAllNetworking;
    public int disableAllNetworkingDisableDelay = 0;
    public int disableAllNetworkingEnableDelay = 0;
    public boolean socksProxy;
    public String socksProxyHost;
    public int socksProxyPort = 1080;
    public String socksProxyUsername;
    public String socksProxyPassword;
    public boolean joystickPointer;
    public FloatingViewSize joystickPointerSize = FloatingViewSize.MEDIUM;
    public int joystickPointerColor = DEFAULT_JOYSTICK_POINTER_COLOR;
    public float joystickPointerOpacity = 1.0f;
    /**
     * Stored as an Android KeyEvent key code. The initial value is the D-pad centre key.
     */
    public int joystickPointerToggleKeyCode = KeyEvent.KEYCODE_DPAD_CENTER;
    public boolean joystickPointerToggleLongPress = true;
    public boolean joystickPointerShowInitially = true;
    public String notificationFilter = "";
    public boolean notificationQuietTime;
    /**
     * Both quiet-time bounds are kept as text. Nothing in this class parses or checks them.
     */
    public String notificationQuietTimeStart = "21:00";
    public String notificationQuietTimeEnd = "07:00";
    public NotificationSound notificationSound = NotificationSound.NO_CHANGE;
    public NotificationVibration notificationVibration = NotificationVibration.NO_CHANGE;
    public Integer interruptionFilter;
    public boolean restoreInterruptionFilterOnExit;
    /**
     * Each instance owns its own NotificationLights. clone shares that object with the copy, so
     * changing it through one affects both, while copy does not.
     */
    public NotificationLights defaultNotificationLights = new NotificationLights();
    public NotificationVisibility notificationVisibility = NotificationVisibility.NO_CHANGE;
    public NotificationPriority notificationPriority = NotificationPriority.NO_CHANGE;
    public List<Category> notificationCategories = new ArrayList<>();
    public List<NotificationTextReplacement> notificationTextReplacements = new ArrayList<>();
    public String toastFilter = "";
    public HorizontalAlignment toastHorizontalAlignment = HorizontalAlignment.CENTER;
    public VerticalAlignment toastVerticalAlignment = VerticalAlignment.BOTTOM;
    public ToastDuration toastDuration = ToastDuration.NO_CHANGE;
    public String setClipboardDataOnStart = "";
    public boolean flashlightWhileAppOpen;
    public String taskerStartTaskName = "";
    public String taskerStopTaskName = "";
    public List<AutoPressButton> autoPressButtons = new ArrayList<>();
    public String welcomeMessageHtml;
    public Map<String, String> overrideSharedPreferences = new HashMap<>();
    public boolean showTouches;
    public List<String> customPermissions = new ArrayList<>();
    public String customPackageName;
    /**
     * setPackageDefaults overwrites this with MANIFEST for three package names. For any other
     * package it only replaces a null.
     */
    public CloningMode cloningMode = CloningMode.DEFAULT;
    public boolean makeTestOnly;
    public boolean noBackgroundServices;
    public Integer notificationColor;
    public boolean notificationColorUseStatusBarColor;
    public boolean headsUpNotifications;
    public boolean requestAllPermissions;
    public boolean removeNotificationPeople;
    public boolean enableBatchCloning;
    public boolean accessibleDataDirectory;
    public boolean hideSimOperatorInfo;
    public boolean allowDarkMode;
    public boolean allowNotificationsWhenRunning;
    public boolean allowScreenshots;
    public boolean allowSharingImages;
    public String androidVersionBaseOs;
    public String androidVersionCodename;
    public String androidVersionIncremental;
    public String androidVersionPreviewSdkInt;
    public String androidVersionRelease;
    public String androidVersionSdk;
    public String androidVersionSdkInt;
    public String androidVersionSecurityPatch;
    public boolean appDataExportImport;
    public String appPassword;
    public boolean appPasswordAskOnlyOnce;
    @Deprecated
    public boolean appPasswordStealthMode;
    public long appValidFrom;
    public long appValidUntil;
    public boolean backAlwaysFinishes;
    public boolean batchChangeIconHue;
    public boolean blockAllNotifications;
    public boolean blockAllToasts;
    public boolean bringAppToFrontNotification;
    public String buildPropsBoard;
    public String buildPropsBootloader;
    public String buildPropsBrand;
    public String buildPropsDevice;
    public String buildPropsFingerprint;
    public String buildPropsHardware;
    public String buildPropsManufacturer;
    public String buildPropsModel;
    public String buildPropsProduct;
    public boolean randomizeBuildProps;
    public boolean bundleAppData;
    public boolean bundleObb;
    public boolean bundleOriginalApp;
    public boolean changeDefaultFont;
    public boolean clipboardTimeout;
    public boolean disableAccessibilityServices;
    public boolean disableActivityTransitions;
    public boolean disableAppDefaults;
    public boolean disableAutoFill;
    public boolean disableCalendarAccess;
    public boolean disableCallLogSmsAccess;
    public boolean disableCameras;
    public boolean disableClipboardReadAccess;
    public boolean disableClipboardWriteAccess;
    public boolean disableConnectivityChangeEvents;
    public boolean disableContactsAccess;
    public boolean disableDeviceAdmin;
    public boolean disableHapticFeedback;
    public boolean disableHardwareAcceleration;
    public boolean disableLogcatLogging;
    public boolean disableMobileData;
    public boolean disableNetworkingWithoutVpn;
    public boolean disablePermissionPrompts;
    public boolean disablePhotoMediaAccess;
    public boolean disableRuntimeModdingOptions;
    public boolean disableShareActions;
    public boolean disableSpaceManagement;
    public boolean disableUsbAccessoryModeEvents;
    public boolean disableUsbHostModeEvents;
    public boolean disableWatchApp;
    public boolean disableWidgets;
    public boolean documentLaunchMode;
    public boolean excludeFromRecents;
    public boolean exitAppOnScreenOff;
    public int exitAppOnScreenOffDelaySeconds;
    public boolean fileAccessMonitor;
    public boolean flushLogcatBufferOnExit;
    public boolean forceRotationLockUsingOverlay;
    public boolean freeFormWindow;
    public boolean hideDeveloperMode;
    public boolean hideWifiInfo;
    public boolean hostsBlocker;
    public boolean hostsBlockerAllowAllOtherHosts;
    public boolean ignoreCrashes;
    public boolean ignoreCrashesShowCrashMessages;
    public boolean immersiveMode;
    public boolean immersiveModeIgnoreNotch;
    public String inAppFloatingKeyboard;
    public boolean installToSdCard;
    public boolean keepScreenOn;
    public boolean localBroadcastsServices;
    public boolean localOnlyNotifications;
    public boolean logGetPackageName;
    public boolean logcatViewer;
    public boolean makeHomeApp;
    public boolean markAsGame;
    public boolean mergeCustomClassesDex;
    public boolean mergeOriginalClassesDex;
    public boolean multiWindow;
    public boolean multiWindowNoPause;
    public String muteForTextOnScreen;
    public boolean muteOnStart;
    public boolean noOngoingNotifications;
    public boolean noRelayoutOnRotation;
    public int notificationSnoozeTimeout;
    public int notificationTimeout;
    public boolean notificationTintStatusBarIcon;
    public int palmRejectionWidthPercentage;
    public boolean passwordProtectApp;
    public boolean persistentClipboard;
    public boolean popupBlocker;
    public boolean powerEventsDockUndockEvents;
    public boolean preventImmersiveMode;
    public boolean preventScreenshots;
    public boolean privateAccounts;
    public boolean privateClipboard;
    public boolean promptKeepAppDataOnUninstall;
    public boolean removeLauncherIcon;
    public boolean removeLauncherIconShortcuts;
    public boolean restoreAppDataOnEveryStart;
    public boolean safeMode;
    public boolean sandboxExternalStorage;
    public String secretDialerCode;
    public String sendBroadcastOnStart;
    public boolean signAsSystemApp;
    public boolean skipNativeLibraries;
    public boolean startSound;
    public boolean stethoSupport;
    public boolean transparentNavigationBar;
    public boolean wideColorGamut;

    /**
     * Gson calls a no-argument constructor when one exists. Because of that, keys missing from the
     * JSON keep the field initial values above instead of Java defaults.
     */
    public CloneSettings() {
    }

    /**
     * Makes a deep copy by serializing the whole object graph and reading it back, so collections
     * and nested objects are not shared with the source. A null argument returns null rather than
     * throwing.
     */
    public static CloneSettings copy(CloneSettings cloneSettings) {
        return cloneSettings != null ? SerializationUtils.clone(cloneSettings) : null;
    }

    /**
     * A fresh Gson each call. Its only customisation is the LargerAspectRatios adapter; every
     * other field uses Gson's reflective defaults, so enums are matched by constant name.
     */
    public static Gson newGson() {
        return new GsonBuilder()
                .registerTypeAdapter(LargerAspectRatios.class, new LargerAspectRatiosDeserializer())
                .create();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Normalises an instance for the given package in a fixed order. Per-package overrides come
     * first, then the flags derived from other fields, then the legacy migrations. Calling it
     * again on the result changes nothing: every step either sets the same value again or fills
     * only fields that are now non-null. A null packageName matches no package, so only the
     * generic steps apply.
     */
    public void setPackageDefaults(String packageName) {
        // The constant comes first in each equals call, so a null packageName simply fails the
        // test instead of throwing.
        if ("com.facebook.orca".equals(packageName)
                || "com.weieyu.yalla".equals(packageName)
                || "it.sky.nowtv".equals(packageName)) {
            cloningMode = CloningMode.MANIFEST;
        } else if (cloningMode == null) {
            cloningMode = CloningMode.DEFAULT;
        }

        // Only filled when null, so a value already stored survives. The result is "DEFAULT" only
        // for the package name tested; for all others, including null, it is "WEB_ONLY".
        if (facebookLoginBehavior == null) {
            facebookLoginBehavior = "com.facebook.katana".equals(packageName)
                    ? "DEFAULT"
                    : "WEB_ONLY";
        }
        if (twitterLoginBehavior == null) {
            twitterLoginBehavior = "com.twitter.android".equals(packageName)
                    ? "DEFAULT"
                    : "WEB_ONLY";
        }
        // The else-if chain lets at most one package branch run. Each branch only sets flags to
        // true or sets a name, and never clears them for other packages.
        if ("com.twitter.android".equals(packageName)) {
            keepAppLabel = true;
        } else if ("org.xbmc.kodi".equals(packageName)) {
            mergeOriginalClassesDex = true;
            skipNativeLibraries = true;
        } else if ("com.supercell.hayday".equals(packageName)) {
            mergeOriginalClassesDex = true;
            skipNativeLibraries = true;
        } else if ("com.zing.zalo".equals(packageName)) {
            redirectExternalStorage = true;
            // Setting this name also makes the isEmpty check below true for this package, which
            // sets redirectExternalStorage again.
            externalStorageEncapsulationName = "ZaloClone{NUM}";
            localActivities = true;
        }

        // stealthMode is only ever switched on here, never off, so a true value set elsewhere is
        // kept even when this condition fails.
        if (passwordProtectApp && appPasswordStealthMode) {
            stealthMode = true;
        }
        // TextUtils.isEmpty treats both null and "" as empty, so only a name with at least one
        // character turns the redirect on.
        if (!TextUtils.isEmpty(externalStorageEncapsulationName)) {
            redirectExternalStorage = true;
        }

        // Clearing the legacy flag after moving it makes this step run once. It also overrides an
        // explicit autoStart of ENABLE when the old flag is still true.
        if (disableAutoStart) {
            autoStart = AutoStart.DISABLE;
            disableAutoStart = false;
        }

        // On API 21 and above this forces appDataExportImport to true on every call. Below 21 the
        // stored value is left unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            appDataExportImport = true;
        }

        // Migrate the deprecated hide/randomize flags to their ChangeMode fields
        if (changeImei == null) {
            // Example: with hideImei false and changeImeiImsi true, the result is RANDOM. With
            // hideImei true as well, it is HIDE, because that branch is tested first.
            if (hideImei) {
                changeImei = ChangeMode.HIDE;
            } else if (changeImeiImsi) {
                changeImei = ChangeMode.RANDOM;
            } else {
                changeImei = ChangeMode.NO_CHANGE;
            }
        }

        // Mirrors the IMEI step and reads the same shared changeImeiImsi flag, so one legacy flag
        // can turn both fields into RANDOM.
        if (changeImsi == null) {
            if (hideImsi) {
                changeImsi = ChangeMode.HIDE;
            } else if (changeImeiImsi) {
                changeImsi = ChangeMode.RANDOM;
            } else {
                changeImsi = ChangeMode.NO_CHANGE;
            }
        }

        // Only a true hide flag maps to HIDE; any other case becomes NO_CHANGE, so after this call
        // neither MAC mode is null.
        if (changeWifiMacAddress == null) {
            if (hideWifiMacAddress) {
                changeWifiMacAddress = ChangeMode.HIDE;
            } else {
                changeWifiMacAddress = ChangeMode.NO_CHANGE;
            }
        }

        if (changeBluetoothMacAddress == null) {
            if (hideBluetoothMacAddress) {
                changeBluetoothMacAddress = ChangeMode.HIDE;
            } else {
                changeBluetoothMacAddress = ChangeMode.NO_CHANGE;
            }
        }
    }

    @Override
    @NonNull
    public String toString() {
        // Lists every field by reflection, so the output grows with the class and includes
        // password and proxy credential fields as they are stored.
        return (new ReflectionToStringBuilder(this)).toString();
    }

    /**
     * Both Gson and Java serialization store enum constants by name. Renaming or removing a
     * constant in any enum here makes stored settings that use the old name fail to map.
     */
    public enum TimeUnit {
        HOURS,
        DAYS
    }

    /**
     * Shared by every configurable trigger field. Each trigger field is paired with a String
     * *Param field that is kept next to it.
     */
    public enum Action {
        NONE,
        BACK,
        DOUBLE_BACK,
        KILL_APP,
        KILL_APP_CLEAR_DATA,
        MINIMIZE_AND_HIDE,
        RETURN_TO_MAIN_SCREEN,
        START_OTHER_APP,
        START_PIP_MODE,
        EXECUTE_TASKER_TASK,
        SEARCH
    }

    public enum AutoStart {
        NO_CHANGE,
        ENABLE,
        DISABLE
    }

    /**
     * The four ChangeMode fields use it. setPackageDefaults only ever derives NO_CHANGE, HIDE or
     * RANDOM from the legacy flags; CUSTOM comes only from stored data.
     */
    public enum ChangeMode {
        NO_CHANGE,
        HIDE,
        RANDOM,
        CUSTOM
    }

    public enum AllowBackup {
        NO_CHANGE,
        ALLOW,
        DONT_ALLOW
    }

    public enum HorizontalAlignment {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum VerticalAlignment {
        TOP,
        CENTER,
        BOTTOM
    }

    public enum ToastDuration {
        NO_CHANGE,
        SHORT,
        LONG
    }

    public enum NotificationSound {
        NO_CHANGE,
        DEFAULT,
        SILENCE,
        CUSTOM
    }

    public enum NotificationVisibility {
        NO_CHANGE,
        PUBLIC,
        PRIVATE
    }

    public enum NotificationPriority {
        NO_CHANGE,
        MAX,
        HIGH,
        DEFAULT,
        LOW,
        MIN
    }

    public enum NotificationVibration {
        NO_CHANGE,
        DEFAULT,
        SILENCE,
        VERY_SHORT,
        SHORT,
        LONG,
        VERY_LONG,
    }

    public enum NotificationLightsPattern {
        NO_CHANGE,
        ON,
        FLASH_SLOW,
        FLASH_MEDIUM,
        FLASH_FAST,
        OFF
    }

    public enum NotificationLightsColor {
        NO_CHANGE,
        WHITE,
        RED,
        YELLOW,
        GREEN,
        CYAN,
        BLUE,
        MAGENTA
    }

    public enum StartExitAction {
        NONE,
        START_APP,
        EXIT_APP
    }

    public enum FloatingViewSize {
        SMALL,
        MEDIUM,
        LARGE,
        HUGE
    }

    public enum ShakeSensitivity {
        VERY_LOW,
        LOW,
        NORMAL,
        HIGH,
        VERY_HIGH
    }

    public enum RotationLock {
        NONE,
        AUTO,
        LANDSCAPE,
        PORTRAIT
    }

    /**
     * Read through LargerAspectRatiosDeserializer when parsed with newGson, so JSON true and false
     * also map to constants of this enum.
     */
    public enum LargerAspectRatios {
        NO_CHANGE,
        ALLOW,
        DISALLOW;
    }

    public enum WelcomeMessageMode {
        DIALOG,
        TOAST,
        NOTIFICATION
    }

    public enum KeyboardAdjust {
        NO_CHANGE,
        ADJUST_RESIZE,
        ADJUST_PAN,
        ADJUST_NOTHING
    }

    public enum VolumeRockerLocker {
        NONE,
        MEDIA,
        RINGTONE,
        NOTIFICATIONS,
        ALARM
    }

    public enum VolumeControlIndicator {
        NO_CHANGE,
        HIDE,
        TOAST,
        BAR_TOP,
        BAR_BOTTOM,
    }

    public enum AudioPlaybackCapture {
        NO_CHANGE,
        ALLOW,
        DISALLOW
    }

    public enum FloatingBackButtonLongPressAction {
        NONE,
        HIDE_FOR_SCREEN_TEMPORARILY,
        HIDE_FOR_SCREEN_PERMANENTLY,
    }

    public enum IconEffect {
        NONE,
        SEPIA
    }

    /**
     * setPackageDefaults chooses MANIFEST for a fixed set of package names and falls back to
     * DEFAULT when the field is null.
     */
    public enum CloningMode {
        DEFAULT,
        MANIFEST
    }

    /**
     * Needs Serializable and its own reflective equals and hashCode, because the outer copy,
     * equals and hashCode reach into this object.
     */
    public static class NotificationLights implements Serializable {
        public NotificationLightsPattern notificationLightsPattern = NotificationLightsPattern.NO_CHANGE;
        public NotificationLightsColor notificationLightsColor = NotificationLightsColor.NO_CHANGE;

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        @NonNull
        public String toString() {
            return (new ReflectionToStringBuilder(this)).toString();
        }
    }

    /**
     * Equality still covers all three fields, but toString returns only name. Two categories can
     * therefore print the same yet differ in keywords or ignoreCase.
     */
    public static class Category implements Serializable {
        public String name;
        public String keywords;
        public boolean ignoreCase = true;

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        @NonNull
        public String toString() {
            return name;
        }
    }

    /**
     * Has only the full-argument constructor. Each replaceIn* flag selects one part of a
     * notification that the replacement covers.
     */
    public static class NotificationTextReplacement implements Serializable {
        public String replace;
        public String with;
        public boolean ignoreCase;
        public boolean replaceInTitle;
        public boolean replaceInContent;
        public boolean replaceInMessages;
        public boolean replaceInActions;

        public NotificationTextReplacement(String replace, String with, boolean ignoreCase, boolean replaceInTitle, boolean replaceInContent, boolean replaceInMessages, boolean replaceInActions) {
            this.replace = replace;
            this.with = with;
            this.ignoreCase = ignoreCase;
            this.replaceInTitle = replaceInTitle;
            this.replaceInContent = replaceInContent;
            this.replaceInMessages = replaceInMessages;
            this.replaceInActions = replaceInActions;
        }

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        @NonNull
        public String toString() {
            return (new ReflectionToStringBuilder(this)).toString();
        }
    }

    public static class AutoPressButton implements Serializable {
        public String buttonLabel = "";
        public String screenText = "";
        public boolean pressOnceOnly;

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        @NonNull
        public String toString() {
            return (new ReflectionToStringBuilder(this)).toString();
        }
    }

    /**
     * Holds one replace/with pair with its matching options. Equality compares all four fields, so
     * the same text pair with a different regExp flag counts as a different entry.
     */
    public static class ScreenTextReplacement implements Serializable {
        public String replace;
        public String with;
        public boolean ignoreCase;
        public boolean regExp;

        public ScreenTextReplacement(String replace, String with, boolean ignoreCase, boolean regExp) {
            this.replace = replace;
            this.with = with;
            this.ignoreCase = ignoreCase;
            this.regExp = regExp;
        }

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        @NonNull
        public String toString() {
            return (new ReflectionToStringBuilder(this)).toString();
        }
    }

    /**
     * All fields are final and set once in the constructor, so an entry is changed by replacing it
     * in the list, not by editing it.
     */
    public static class ViewModification implements Serializable {
        public final String search;
        public final boolean regExp;
        public final SearchBy searchBy;
        public final Modification modification;
        public final int highlightColor;
        public final int parent;

        public ViewModification(String search, boolean regExp, SearchBy searchBy, Modification modification, int highlightColor, int parent) {
            this.search = search;
            this.regExp = regExp;
            this.searchBy = searchBy;
            this.modification = modification;
            this.highlightColor = highlightColor;
            this.parent = parent;
        }

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        @NonNull
        public String toString() {
            return (new ReflectionToStringBuilder(this)).toString();
        }

        public enum SearchBy {
            VIEW_TEXT,
            VIEW_CLASS,
            VIEW_IDENTIFIER
        }

        public enum Modification {
            HIGHLIGHT,
            SHOW,
            HIDE,
            ENABLE,
            DISABLE
        }
    }

    /**
     * Lets a plain JSON boolean stand in for a LargerAspectRatios name, and turns any value that
     * cannot be mapped into NO_CHANGE instead of failing the whole parse.
     */
    public static class LargerAspectRatiosDeserializer implements JsonDeserializer<LargerAspectRatios> {
        @Override
        public LargerAspectRatios deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            try {
                // toString gives the element's JSON text, so a string value keeps its quotes. The
                // JSON string "true" yields the text with quotes included, matches neither test
                // below, and reaches valueOf.
                String jsonString = json.toString();
                if ("true".equals(jsonString)) {
                    return LargerAspectRatios.ALLOW;
                }
                // A boolean false maps to NO_CHANGE, not to DISALLOW. DISALLOW can only come from
                // its name given as a string.
                if ("false".equals(jsonString)) {
                    return LargerAspectRatios.NO_CHANGE;
                }
                // Example: the JSON string "ALLOW" gives ALLOW. "true" given as a string makes
                // valueOf throw IllegalArgumentException, which leads to the catch.
                return LargerAspectRatios.valueOf(json.getAsString());
            } catch (Exception e) {
                return LargerAspectRatios.NO_CHANGE;
            }
        }
    }
}
