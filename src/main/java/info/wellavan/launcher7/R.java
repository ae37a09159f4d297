package info.wellavan.launcher7;

public final class R {

    public static final class anim {

        public static final int all_apps_2d_fade_out = 2130968577;

        public static final int cycle_7 = 2130968578;

        public static final int disappear = 2130968579;

        public static final int fade = 2130968580;

        public static final int grow_from_bottom = 2130968581;

        public static final int grow_from_bottomleft_to_topright = 2130968582;

        public static final int grow_from_bottomright_to_topleft = 2130968583;

        public static final int grow_from_middle = 2130968584;

        public static final int grow_from_top = 2130968585;

        public static final int grow_from_topleft_to_bottomright = 2130968586;

        public static final int grow_from_topright_to_bottomleft = 2130968587;

        public static final int hold = 2130968588;

        public static final int hyperspace_in = 2130968589;

        public static final int hyperspace_out = 2130968590;

        public static final int layout_animation_row_left_slide = 2130968591;

        public static final int layout_animation_row_right_slide = 2130968592;

        public static final int layout_animation_table = 2130968593;

        public static final int layout_bottom_to_top_slide = 2130968594;

        public static final int layout_grid_inverse_fade = 2130968596;

        public static final int layout_random_fade = 2130968597;

        public static final int layout_wave_scale = 2130968598;

        public static final int pump_bottom = 2130968599;

        public static final int pump_top = 2130968600;

        public static final int push_left_in = 2130968601;

        public static final int push_left_out = 2130968602;

        public static final int push_up_in = 2130968603;

        public static final int push_up_out = 2130968604;

        public static final int rail = 2130968605;

        public static final int shake = 2130968606;

        public static final int shrink_from_bottom = 2130968607;

        public static final int shrink_from_bottomleft_to_topright = 2130968608;

        public static final int shrink_from_bottomright_to_topleft = 2130968609;

        public static final int shrink_from_top = 2130968610;

        public static final int shrink_from_topleft_to_bottomright = 2130968611;

        public static final int shrink_from_topright_to_bottomleft = 2130968612;

        public static final int shrink_to_middle = 2130968613;

        public static final int slide_left = 2130968614;

        public static final int slide_right = 2130968617;

        public static final int slide_top_to_bottom = 2130968620;

        public static final int wave_scale = 2130968621;

        public static final int zoom_enter = 2130968622;

        public static final int zoom_exit = 2130968623;

        public static final int all_apps_2d_fade_in = 2130968576;

        public static final int layout_grid_fade = 2130968595;

        public static final int slide_left_in = 2130968615;

        public static final int slide_left_out = 2130968616;

        public static final int slide_right_in = 2130968618;

        public static final int slide_right_out = 2130968619;
    }

    public static final class array {

        public static final int bmapsources = 2131099656;

        public static final int bmapvalues = 2131099657;

        public static final int notifyEntries = 2131099660;

        public static final int notifyValues = 2131099661;

        public static final int settingTitles = 2131099676;

        public static final int specialTileEntries = 2131099678;

        public static final int specialTileValues = 2131099679;

        public static final int themeEntries = 2131099650;

        public static final int themeValues = 2131099651;

        public static final int tilesize = 2131099652;

        public static final int tilesizevalues = 2131099653;

        public static final int tiletypevalues = 2131099655;

        public static final int widgetbkgs = 2131099668;

        public static final int widgetbkgvals = 2131099669;

        public static final int widgetsizes = 2131099666;

        public static final int widgetsizevals = 2131099667;

        public static final int homeAnimationVals = 2131099675;

        public static final int layoutAnimVals = 2131099663;

        public static final int bkEntries = 2131099648;

        public static final int bkValues = 2131099649;

        public static final int statusbarEntries = 2131099672;

        public static final int statusbarValues = 2131099673;

        public static final int dropDurationValues = 2131099684;

        public static final int tileextras = 2131099658;

        public static final int tileextravalues = 2131099659;

        public static final int folderSettingTitles = 2131099677;

        public static final int webTileSizeEntries = 2131099680;

        public static final int webTileSizeValues = 2131099681;

        public static final int foldertileSettingPages = 2131099685;

        public static final int mailboxTypes = 2131099682;

        public static final int mailboxSettingPages = 2131099683;

        public static final int homeAnimations = 2131099674;

        public static final int layoutAnims = 2131099662;

        public static final int statuVis = 2131099664;

        public static final int tiletypes = 2131099654;

        public static final int drawers = 2131099670;

        public static final int drawervals = 2131099671;

        public static final int statusVisValues = 2131099665;
    }

    public static final class attr {

        public static final int backgroundColor = 2130771969;

        public static final int primaryTextColor = 2130771970;

        public static final int secondaryTextColor = 2130771971;

        public static final int keywords = 2130771972;

        public static final int refreshInterval = 2130771973;

        public static final int cellWidth = 2130771974;

        public static final int cellHeight = 2130771975;

        public static final int defaultScreen = 2130771983;

        public static final int longAxisStartPadding = 2130771976;

        public static final int longAxisEndPadding = 2130771977;

        public static final int shortAxisStartPadding = 2130771978;

        public static final int shortAxisEndPadding = 2130771979;

        public static final int shortAxisCells = 2130771980;

        public static final int longAxisCells = 2130771981;

        public static final int direction = 2130771968;

        public static final int count = 2130771982;
    }

    public static final class color {

        public static final int mybackgroundcolor = 2131296257;

        public static final int bright_text_dark_focused = 2131296259;

        public static final int mybackgroundcolor2 = 2131296256;

        public static final int delete_color_filter = 2131296258;
    }

    public static final class dimen {

        public static final int workspace_cell_height = 2131427334;

        public static final int workspace_cell_width = 2131427333;

        public static final int half_status_bar_height = 2131427332;

        public static final int delete_zone_padding = 2131427331;

        public static final int delete_zone_size = 2131427330;

        public static final int scroll_zone = 2131427329;

        public static final int button_bar_height = 2131427335;

        public static final int title_texture_width = 2131427328;
    }

    public static final class drawable {

        public static final int action_item_btn = 2130837504;

        public static final int action_item_selected = 2130837505;

        public static final int green = 2130837520;

        public static final int plusblack = 2130837530;

        public static final int plus = 2130837529;

        public static final int lock = 2130837526;

        public static final int popup = 2130837531;

        public static final int transparent = 2130837543;

        public static final int trashcan_hover = 2130837546;

        public static final int widget_resize_handle_bottom = 2130837549;

        public static final int trashcan = 2130837545;

        public static final int arrow_down = 2130837507;

        public static final int music2 = 2130837528;

        public static final int search = 2130837535;

        public static final int landscape = 2130837524;

        public static final int gmail = 2130837519;

        public static final int grid_selector = 2130837521;

        public static final int reg = 2130837533;

        public static final int filmroll = 2130837516;

        public static final int dashboard = 2130837513;

        public static final int icon = 2130837522;

        public static final int widget_resize_handle_left = 2130837550;

        public static final int firefoxicon = 2130837517;

        public static final int arrow_up = 2130837510;

        public static final int edit = 2130837515;

        public static final int kontak = 2130837523;

        public static final int wp7buttonstyle = 2130837554;

        public static final int tilecolor = 2130837541;

        public static final int reg_rev = 2130837534;

        public static final int unpin = 2130837547;

        public static final int arrowrev = 2130837511;

        public static final int tilelayout = 2130837542;

        public static final int arrow_right = 2130837509;

        public static final int textcolorselector = 2130837540;

        public static final int sparkle = 2130837538;

        public static final int configure = 2130837512;

        public static final int arrow_left = 2130837508;

        public static final int delete_zone_selector = 2130837514;

        public static final int widget_resize_handle_top = 2130837552;

        public static final int smsicon = 2130837537;

        public static final int searchrev = 2130837536;

        public static final int little_android = 2130837525;

        public static final int pressed_application_background = 2130837532;

        public static final int focused_application_background = 2130837518;

        public static final int widget_resize_frame_holo = 2130837548;

        public static final int taskbar = 2130837539;

        public static final int arrow = 2130837506;

        public static final int transphonegeneric = 2130837544;

        public static final int widget_resize_handle_right = 2130837551;

        public static final int wp7button = 2130837553;

        public static final int music = 2130837527;
    }

    public static final class id {

        public static final int calendarlist = 2131165205;

        public static final int indexgrid = 2131165260;

        public static final int listcheckbox = 2131165207;

        public static final int exchangeSettings = 2131165280;

        public static final int statusbar_data = 2131165362;

        public static final int contactName = 2131165209;

        public static final int currentBitmap = 2131165374;

        public static final int iconSpinner = 2131165372;

        public static final int horizontal = 2131165185;

        public static final int checkboxview = 2131165344;

        public static final int statusbar_wifi = 2131165363;

        public static final int contactfiller = 2131165212;

        public static final int tileIconText = 2131165293;

        public static final int useSSL = 2131165276;

        public static final int contacttilebutton = 2131165218;

        public static final int visualsroot = 2131165381;

        public static final int subtitle = 2131165310;

        public static final int mailtilemailapppicker = 2131165307;

        public static final int optionsSpinner = 2131165375;

        public static final int title = 2131165223;

        public static final int folderpage1 = 2131165238;

        public static final int imapSettings = 2131165268;

        public static final int managefolders = 2131165247;

        public static final int myCellLayout = 2131165398;

        public static final int bookmarkSpinner = 2131165384;

        public static final int foldertilebutton = 2131165250;

        public static final int addnewwidget = 2131165420;

        public static final int syssettings = 2131165412;

        public static final int timingsbutton = 2131165357;

        public static final int filtercontainer = 2131165202;

        public static final int folderspinner = 2131165245;

        public static final int bmapoptionscontainer = 2131165301;

        public static final int configImage = 2131165332;

        public static final int exchangeServer = 2131165284;

        public static final int foldertextcontent = 2131165233;

        public static final int removeSelected = 2131165328;

        public static final int filler = 2131165315;

        public static final int cube3d = 2131165290;

        public static final int stockList = 2131165369;

        public static final int delete_zone = 2131165393;

        public static final int folderlist = 2131165359;

        public static final int plusimage = 2131165227;

        public static final int editFolderName = 2131165236;

        public static final int face0TitleText = 2131165311;

        public static final int pinToStart = 2131165399;

        public static final int unfilterApp = 2131165404;

        public static final int modifyButton = 2131165376;

        public static final int addcontainer = 2131165225;

        public static final int imapPath = 2131165274;

        public static final int tileTitle = 2131165292;

        public static final int exchangePassword = 2131165283;

        public static final int selector = 2131165257;

        public static final int selectContact = 2131165213;

        public static final int animdebug = 2131165417;

        public static final int removeFromThis = 2131165400;

        public static final int removefromfilter = 2131165353;

        public static final int changelog = 2131165208;

        public static final int exchangeOpts = 2131165286;

        public static final int new_color_panel = 2131165222;

        public static final int modifyFolder = 2131165411;

        public static final int pickerlist = 2131165196;

        public static final int exchangeUser = 2131165282;

        public static final int titleEdit = 2131165371;

        public static final int contactimage = 2131165211;

        public static final int createPichub = 2131165330;

        public static final int multiselectbtn = 2131165197;

        public static final int launcherTitle = 2131165355;

        public static final int appShortcutTitle = 2131165324;

        public static final int newPivot = 2131165321;

        public static final int searchString = 2131165336;

        public static final int statusbar_bluetooth = 2131165365;

        public static final int name = 2131165198;

        public static final int createTileButton = 2131165322;

        public static final int separator = 2131165338;

        public static final int scroller = 2131165335;

        public static final int changeTextColor = 2131165298;

        public static final int folderApplist = 2131165237;

        public static final int freqtitle = 2131165279;

        public static final int webtilebutton = 2131165388;

        public static final int listTitle = 2131165341;

        public static final int resetColor = 2131165254;

        public static final int pagesize256 = 2131165386;

        public static final int statusbar_clock = 2131165366;

        public static final int arrow = 2131165192;

        public static final int testview = 2131165320;

        public static final int folderTitleId = 2131165226;

        public static final int imview = 2131165229;

        public static final int indexbutton = 2131165261;

        public static final int rootContainer = 2131165231;

        public static final int themeContainer = 2131165240;

        public static final int addSpecials = 2131165414;

        public static final int useIcon = 2131165313;

        public static final int showcontent = 2131165248;

        public static final int launchShortcutTitle = 2131165305;

        public static final int sevenplus = 2131165356;

        public static final int freqtitle2 = 2131165287;

        public static final int imapPassword = 2131165270;

        public static final int mailboxTypeSpinner = 2131165267;

        public static final int pageroot = 2131165235;

        public static final int servername = 2131165271;

        public static final int pagesizefull = 2131165387;

        public static final int filterApps = 2131165415;

        public static final int settingslist = 2131165349;

        public static final int exchangePollInterval = 2131165288;

        public static final int selectContactPhoto = 2131165214;

        public static final int animatecontent = 2131165249;

        public static final int mailtileclearshortcut = 2131165309;

        public static final int textline1 = 2131165258;

        public static final int imapAccount = 2131165269;

        public static final int launchShortcutTitleText = 2131165306;

        public static final int exchangeDomain = 2131165281;

        public static final int itemcontainer = 2131165256;

        public static final int filterlist = 2131165352;

        public static final int nofolders = 2131165246;

        public static final int selectSd2 = 2131165304;

        public static final int listSummary = 2131165342;

        public static final int flipper = 2131165289;

        public static final int deleteFolder = 2131165405;

        public static final int rest = 2131165262;

        public static final int filterheader = 2131165351;

        public static final int contentroot = 2131165264;

        public static final int spinnertitle = 2131165244;

        public static final int mysettings = 2131165413;

        public static final int imagelist = 2131165327;

        public static final int changeColor = 2131165253;

        public static final int textcontent = 2131165228;

        public static final int rowicon = 2131165340;

        public static final int webview = 2131165389;

        public static final int wizAppLine = 2131165397;

        public static final int linearlayout = 2131165339;

        public static final int grid = 2131165224;

        public static final int iv_icon = 2131165186;

        public static final int selectAll = 2131165409;

        public static final int folderText1 = 2131165230;

        public static final int selectBonus2 = 2131165303;

        public static final int readMe = 2131165329;

        public static final int sortAsc = 2131165407;

        public static final int uninstall = 2131165401;

        public static final int tileBackground = 2131165299;

        public static final int imagecontainer = 2131165210;

        public static final int searchResults = 2131165337;

        public static final int sslTitle = 2131165275;

        public static final int deleteFolderChecked = 2131165406;

        public static final int folderText2 = 2131165234;

        public static final int textline2 = 2131165259;

        public static final int widgets = 2131165194;

        public static final int pagesize = 2131165385;

        public static final int textcolorpicker = 2131165297;

        public static final int pickApp = 2131165325;

        public static final int linearLayout1 = 2131165255;

        public static final int webTileSizes = 2131165382;

        public static final int mailtileapppicker = 2131165266;

        public static final int selectStock = 2131165294;

        public static final int iconOptions = 2131165314;

        public static final int selectBonus = 2131165295;

        public static final int pickShortcut = 2131165326;

        public static final int settingspage3 = 2131165354;

        public static final int resetlist = 2131165419;

        public static final int statusbar_battery = 2131165367;

        public static final int settingspage4 = 2131165358;

        public static final int settingspage1 = 2131165348;

        public static final int swipeView = 2131165318;

        public static final int statusbar_signal = 2131165361;

        public static final int search = 2131165193;

        public static final int layoutRoot = 2131165323;

        public static final int selectSd = 2131165296;

        public static final int statusbar_battery_perc = 2131165368;

        public static final int relativelayout = 2131165347;

        public static final int draglayer = 2131165390;

        public static final int selectContactBitmap = 2131165215;

        public static final int indicators = 2131165391;

        public static final int workspace = 2131165392;

        public static final int color_picker_view = 2131165219;

        public static final int color_hex = 2131165220;

        public static final int old_color_panel = 2131165221;

        public static final int title1 = 2131165370;

        public static final int all_apps_2d_grid = 2131165189;

        public static final int all_apps_2d_home = 2131165190;

        public static final int all_apps_view = 2131165188;

        public static final int animdebugundo = 2131165418;

        public static final int appSelectorTitle = 2131165195;

        public static final int applayout = 2131165191;

        public static final int arrow_down = 2131165334;

        public static final int arrow_up = 2131165333;

        public static final int buttonview = 2131165345;

        public static final int caching = 2131165416;

        public static final int colorpicker = 2131165252;

        public static final int colorview = 2131165343;

        public static final int configureTheme = 2131165242;

        public static final int customcolor = 2131165403;

        public static final int downloadTheme = 2131165243;

        public static final int editUri = 2131165383;

        public static final int fakePivotTitle = 2131165232;

        public static final int filterEnabled = 2131165200;

        public static final int filtercancel = 2131165204;

        public static final int filterok = 2131165203;

        public static final int genericImapSettings = 2131165272;

        public static final int genericYahooOpts = 2131165278;

        public static final int image = 2131165199;

        public static final int launchAppTitle = 2131165265;

        public static final int layouttitle = 2131165239;

        public static final int mailpage1 = 2131165263;

        public static final int mailpage2 = 2131165291;

        public static final int mailtilebutton = 2131165316;

        public static final int mailtileshortcutpicker = 2131165308;

        public static final int mainlayout = 2131165317;

        public static final int mainrelative = 2131165319;

        public static final int pivot = 2131165217;

        public static final int pollingSpeed = 2131165277;

        public static final int relLayout = 2131165346;

        public static final int selectStock2 = 2131165302;

        public static final int selectbutton = 2131165206;

        public static final int serverport = 2131165273;

        public static final int serviceUrl = 2131165285;

        public static final int settingsTitle = 2131165216;

        public static final int settingspage2 = 2131165350;

        public static final int sortDesc = 2131165408;

        public static final int statusbar_roaming = 2131165364;

        public static final int stockaccents = 2131165402;

        public static final int sublayout1 = 2131165373;

        public static final int theList = 2131165201;

        public static final int themespinner = 2131165241;

        public static final int tilebkgOptions = 2131165251;

        public static final int tracks = 2131165331;

        public static final int tv_title = 2131165187;

        public static final int unselectAll = 2131165410;

        public static final int useBkgImage = 2131165300;

        public static final int useFaceColor = 2131165312;

        public static final int vertical = 2131165184;

        public static final int wizGoButton = 2131165380;

        public static final int wizLandscape = 2131165378;

        public static final int wizPickLine = 2131165396;

        public static final int wizPortrait = 2131165377;

        public static final int wizTitleLine = 2131165395;

        public static final int wizarditem = 2131165394;

        public static final int wizconfig = 2131165379;

        public static final int wp7Statusbar = 2131165360;
    }

    public static final class integer {

        public static final int config_allAppsBatchLoadDelay = 2131361794;

        public static final int config_allAppsBatchSize = 2131361795;

        public static final int config_allAppsFadeInTime = 2131361792;

        public static final int config_allAppsFadeOutTime = 2131361793;

        public static final int COLOR_BLACK = 2131361796;

        public static final int COLOR_GREEN = 2131361797;
    }

    public static final class layout {

        public static final int listitemwithindex = 2130903067;

        public static final int settingspage4 = 2130903087;

        public static final int welcome = 2130903096;

        public static final int listitem2wp7 = 2130903065;

        public static final int main = 2130903073;

        public static final int contacttilepage1 = 2130903049;

        public static final int mailtilesetpage2 = 2130903070;

        public static final int pichubpage1 = 2130903076;

        public static final int index = 2130903062;

        public static final int mailtilesetpage1 = 2130903069;

        public static final int searchapps = 2130903081;

        public static final int contacttilesettings = 2130903050;

        public static final int newsettings = 2130903074;

        public static final int foldertilesettings = 2130903058;

        public static final int foldereditor = 2130903054;

        public static final int listitem3wp7 = 2130903066;

        public static final int settingspage1 = 2130903084;

        public static final int settingsitemwp7 = 2130903083;

        public static final int treeviewchild = 2130903092;

        public static final int tilewizard = 2130903091;

        public static final int wizarditem = 2130903098;

        public static final int imagelistitem = 2130903061;

        public static final int foldertilepage1 = 2130903057;

        public static final int treeviewroot = 2130903093;

        public static final int pichubsettings = 2130903077;

        public static final int workspacescreen = 2130903099;

        public static final int widgetscreen = 2130903097;

        public static final int settingsitem = 2130903082;

        public static final int visualspage = 2130903094;

        public static final int dialog_color_picker = 2130903051;

        public static final int folderlistitem = 2130903055;

        public static final int mailtilesetpage3 = 2130903071;

        public static final int application_boxed = 2130903043;

        public static final int apppicker = 2130903045;

        public static final int app_selector = 2130903042;

        public static final int settingspage3 = 2130903086;

        public static final int action_item = 2130903040;

        public static final int changelog = 2130903048;

        public static final int folder = 2130903052;

        public static final int foldersettingpage1 = 2130903056;

        public static final int mailtilesettings = 2130903072;

        public static final int folderappitem = 2130903053;

        public static final int listitem2 = 2130903064;

        public static final int statusbar = 2130903088;

        public static final int tileeditor = 2130903090;

        public static final int webtilesettings = 2130903095;

        public static final int app_2d = 2130903041;

        public static final int application_boxed2 = 2130903044;

        public static final int calendarselector = 2130903046;

        public static final int cblistitem = 2130903047;

        public static final int frg_bkgopts = 2130903059;

        public static final int horiz_separator = 2130903060;

        public static final int listitem = 2130903063;

        public static final int listitemwithindex2 = 2130903068;

        public static final int orientation = 2130903075;

        public static final int popup = 2130903078;

        public static final int popup_horizontal = 2130903079;

        public static final int popup_vertical = 2130903080;

        public static final int settingspage2 = 2130903085;

        public static final int stock = 2130903089;
    }

    public static final class menu {

        public static final int colormenu = 2131558401;

        public static final int appmenu = 2131558400;

        public static final int filtermenu = 2131558402;

        public static final int widgetmenu = 2131558408;

        public static final int folderappmenu = 2131558403;

        public static final int optmenu2 = 2131558407;

        public static final int optmenu = 2131558406;

        public static final int foldermenu = 2131558405;

        public static final int foldereditormenu = 2131558404;
    }

    public static final class string {

        public static final int Changelog = 2131493086;

        public static final int GooglePLus = 2131493175;

        public static final int Timings = 2131493087;

        public static final int UriTitle = 2131492999;

        public static final int aboutApp = 2131492906;

        public static final int aboutDutch = 2131493076;

        public static final int aboutFrench = 2131493077;

        public static final int aboutGerman = 2131493078;

        public static final int aboutIcons = 2131493085;

        public static final int aboutItalian = 2131493079;

        public static final int aboutKorean = 2131493080;

        public static final int aboutPolish = 2131493081;

        public static final int aboutRussian = 2131493082;

        public static final int aboutSpanish = 2131493083;

        public static final int aboutSwedish = 2131493084;

        public static final int aboutTranslations = 2131493075;

        public static final int addSpecialTile = 2131492995;

        public static final int addnewimage = 2131493147;

        public static final int addnewwidget = 2131493192;

        public static final int advanced = 2131493199;

        public static final int allDay = 2131493131;

        public static final int alternateAlign = 2131492993;

        public static final int alternateAlignSummary = 2131492994;

        public static final int animSpeed = 2131492989;

        public static final int animateWhileScrolling = 2131492916;

        public static final int animateWhileScrollingSummary = 2131492915;

        public static final int animatefoldercontent = 2131493050;

        public static final int animationOptions = 2131492907;

        public static final int animationOptionsSummary = 2131492908;

        public static final int appDrawer = 2131492897;

        public static final int appDrawerSummary = 2131492957;

        public static final int appFilterTitle = 2131492975;

        public static final int appIcon2x1 = 2131492939;

        public static final int app_name = 2131492864;

        public static final int appdrawerStatusbar = 2131492910;

        public static final int appdrawerStatusbarSummary = 2131492911;

        public static final int backgroundColor = 2131492879;

        public static final int backup = 2131492900;

        public static final int backupDialogMessage = 2131492942;

        public static final int backupDialogTitle = 2131492941;

        public static final int backupInProgress = 2131493179;

        public static final int backupRestore = 2131492898;

        public static final int backupRestoreSummary = 2131492899;

        public static final int backupSummary = 2131492901;

        public static final int bitmapFirst = 2131492936;

        public static final int bitmapRequired = 2131492938;

        public static final int bookmarkTitle = 2131492998;

        public static final int bouncyScrolling = 2131492887;

        public static final int bouncyScrollingSummary = 2131492888;

        public static final int buttonCancel = 2131492943;

        public static final int buttonOk = 2131492992;

        public static final int cacheEntry1 = 2131493162;

        public static final int cacheEntry2 = 2131493163;

        public static final int cacheEntry3 = 2131493164;

        public static final int cacheEntry4 = 2131493165;

        public static final int cacheHelpText = 2131493169;

        public static final int cacheHelpTitle = 2131493168;

        public static final int cacheIsDisabled = 2131493167;

        public static final int cacheReloading = 2131493170;

        public static final int cacheUpdating = 2131493166;

        public static final int cachingDisabled = 2131493159;

        public static final int cachingEnabled = 2131493158;

        public static final int cachingTitle = 2131493160;

        public static final int cancelFilter = 2131493063;

        public static final int changeColor = 2131492968;

        public static final int changeTextColor = 2131493042;

        public static final int changeWallpaper = 2131492880;

        public static final int changeWallpaperSummary = 2131492881;

        public static final int classic_title = 2131492876;

        public static final int clearShortcut = 2131493198;

        public static final int clickToAdd = 2131492925;

        public static final int clickToChange = 2131492959;

        public static final int closeFolders = 2131493088;

        public static final int color1_summary = 2131492869;

        public static final int color1_title = 2131492868;

        public static final int color2_summary = 2131492871;

        public static final int color2_title = 2131492870;

        public static final int color3_summary = 2131492873;

        public static final int color3_title = 2131492872;

        public static final int color4_summary = 2131492875;

        public static final int color4_title = 2131492874;

        public static final int columnCount = 2131493135;

        public static final int columnCountDesc = 2131493136;

        public static final int columnCountLandscape = 2131493140;

        public static final int configureTheme = 2131493089;

        public static final int confirmOriText1 = 2131493109;

        public static final int confirmOriTextL = 2131493111;

        public static final int confirmOriTextP = 2131493110;

        public static final int confirmOrientation = 2131493108;

        public static final int confirmRemove = 2131493060;

        public static final int confirmTileCreate = 2131493112;

        public static final int contactText = 2131493092;

        public static final int contactTileTitle = 2131493090;

        public static final int contentIcon = 2131493106;

        public static final int createContactTile = 2131493091;

        public static final int createFolderTile = 2131493052;

        public static final int createMailTile = 2131493013;

        public static final int createPichub = 2131493146;

        public static final int createWebTile = 2131493003;

        public static final int createWidget = 2131492932;

        public static final int creditsTitle = 2131492974;

        public static final int currentSelection = 2131492964;

        public static final int customcolor = 2131493044;

        public static final int customizeStatusbar = 2131492889;

        public static final int customizeStatusbarOptions = 2131492890;

        public static final int defaultTheme = 2131493071;

        public static final int deleteCheckedItems = 2131493057;

        public static final int deleteItem = 2131492985;

        public static final int dialog_color_picker = 2131492865;

        public static final int disableAds = 2131492904;

        public static final int disableAdsSummary = 2131492905;

        public static final int disableIcons = 2131493066;

        public static final int disableIconsSummary = 2131493067;

        public static final int disableJumpchars = 2131493006;

        public static final int dismiss = 2131493161;

        public static final int displayNotifications = 2131492883;

        public static final int displayfolder = 2131493051;

        public static final int doFilter = 2131493062;

        public static final int domain = 2131493040;

        public static final int downloadTheme = 2131493072;

        public static final int drawerTextBlack = 2131492958;

        public static final int dropDuration = 2131493045;

        public static final int dropTitle = 2131493046;

        public static final int enableCube = 2131493196;

        public static final int enableFlip = 2131493171;

        public static final int enableFolderAction = 2131493047;

        public static final int enterColumns = 2131493137;

        public static final int enterColumnsMsg = 2131493138;

        public static final int enterColumnsMsg2 = 2131493139;

        public static final int enterValue = 2131492990;

        public static final int errorNoContactBitmap = 2131493100;

        public static final int errorNoContactSelected = 2131493099;

        public static final int errorNoFreeSpace = 2131493203;

        public static final int errorOptionsCombo = 2131492965;

        public static final int errorStartFailed = 2131493202;

        public static final int every = 2131493038;

        public static final int exchangeServer = 2131493023;

        public static final int face0Config = 2131493205;

        public static final int faceTitle = 2131493204;

        public static final int failedToStart = 2131492940;

        public static final int failedToStart2 = 2131493176;

        public static final int filterEnabled = 2131493064;

        public static final int folderInstruction = 2131492988;

        public static final int folderName = 2131492983;

        public static final int folderNotFound = 2131492987;

        public static final int folderSettings = 2131492982;

        public static final int foldersapptitle = 2131492984;

        public static final int folderstitle = 2131492980;

        public static final int foldertheme = 2131493070;

        public static final int followOrientation = 2131492885;

        public static final int followOrientationSummary = 2131492886;

        public static final int hex = 2131493114;

        public static final int hex_color_title = 2131492878;

        public static final int hideSearch = 2131493180;

        public static final int homeAnimation = 2131492909;

        public static final int intervalInvalidValue = 2131493022;

        public static final int launchApp = 2131492960;

        public static final int launchApplication = 2131493143;

        public static final int launchShortcut = 2131493142;

        public static final int launcherSettings = 2131492954;

        public static final int layoutAnimation = 2131492884;

        public static final int liveWidget = 2131493073;

        public static final int loading = 2131493201;

        public static final int lockLayout = 2131492912;

        public static final int lockOrientation = 2131493113;

        public static final int mailGMail = 2131493028;

        public static final int mailMail = 2131493029;

        public static final int mailOutlook = 2131493030;

        public static final int mailTileApp = 2131493015;

        public static final int mailYahoo = 2131493027;

        public static final int mailboxLocation = 2131493036;

        public static final int mailboxTypeTitle = 2131493012;

        public static final int mailboxWarningMessage = 2131493018;

        public static final int mailboxWarningTitle = 2131493017;

        public static final int mailtileSettingsTitle = 2131493010;

        public static final int mailtileTitle = 2131493011;

        public static final int manageFolders = 2131493068;

        public static final int manifestWidgets = 2131493194;

        public static final int menuAddFolder = 2131492986;

        public static final int menuAddWidget = 2131492955;

        public static final int menuRefresh = 2131492956;

        public static final int menuSettings = 2131492953;

        public static final int menuitemCaching = 2131493157;

        public static final int minutes = 2131493039;

        public static final int modifyFolder = 2131492981;

        public static final int modifyWebTile = 2131493004;

        public static final int multiSelectOk = 2131493056;

        public static final int newAnimRuntime = 2131492991;

        public static final int newMail = 2131493195;

        public static final int newMailShortcut = 2131493197;

        public static final int no = 2131493020;

        public static final int noAppDrawerTiles = 2131493173;

        public static final int noAppDrawerTilesDesc = 2131493174;

        public static final int noAppPicked = 2131493026;

        public static final int noContactSelected = 2131493097;

        public static final int noFilters = 2131492978;

        public static final int noPhotoSelected = 2131493093;

        public static final int no_title_label = 2131492877;

        public static final int nofolders = 2131493069;

        public static final int none = 2131493150;

        public static final int notifyTileSize = 2131493103;

        public static final int notifyTileSizeDlgTitle = 2131493104;

        public static final int pageSize = 2131493000;

        public static final int password = 2131493025;

        public static final int pichubPivotTitle1 = 2131493151;

        public static final int pichubPivotTitle2 = 2131493152;

        public static final int pick2x1 = 2131492937;

        public static final int pickApplication = 2131493016;

        public static final int pickBookmark = 2131493005;

        public static final int pickFile = 2131492934;

        public static final int pickShortcut = 2131493141;

        public static final int pickShortcutMenuTitle = 2131493153;

        public static final int pickTargetApp = 2131492961;

        public static final int picture = 2131493145;

        public static final int pictures = 2131493144;

        public static final int pinToStart = 2131492970;

        public static final int playStoreSearch = 2131493177;

        public static final int pleasewait = 2131493200;

        public static final int pollFrequency = 2131493037;

        public static final int port = 2131493034;

        public static final int pref_category = 2131492867;

        public static final int press_color_to_apply = 2131492866;

        public static final int processingBitmaps = 2131493149;

        public static final int readME = 2131493154;

        public static final int removeFromThis = 2131492977;

        public static final int removeSelectedImages = 2131493148;

        public static final int resetColor = 2131492969;

        public static final int resetTileColor = 2131492966;

        public static final int resetTileColorSummary = 2131492967;

        public static final int restore = 2131492902;

        public static final int restoreDialogTitle = 2131492944;

        public static final int restoreInProgress = 2131493178;

        public static final int restoreSelected = 2131493065;

        public static final int restoreSummary = 2131492903;

        public static final int returnSettings = 2131492976;

        public static final int selectActivity = 2131493193;

        public static final int selectAll = 2131493058;

        public static final int selectContact = 2131493094;

        public static final int selectContactBitmap = 2131493095;

        public static final int selectContactPhoto = 2131493096;

        public static final int selectFolder = 2131493053;

        public static final int selectFromBonus = 2131492922;

        public static final int selectFromBonus2 = 2131492963;

        public static final int selectFromSd = 2131492923;

        public static final int selectFromStock = 2131492921;

        public static final int selectFromStock2 = 2131492962;

        public static final int server = 2131493033;

        public static final int serviceUrl = 2131493024;

        public static final int settingsTitleText = 2131493074;

        public static final int showfoldercontent = 2131493049;

        public static final int size256x256 = 2131493001;

        public static final int sizefull = 2131493002;

        public static final int sorry1 = 2131492935;

        public static final int sortAscending = 2131493008;

        public static final int sortDescending = 2131493009;

        public static final int startAppFilter = 2131493061;

        public static final int staticBackground = 2131492972;

        public static final int staticBackgroundSummary = 2131492973;

        public static final int statusVisibility = 2131492891;

        public static final int statusbarColor = 2131492896;

        public static final int statusbarShowCharge = 2131492913;

        public static final int statusbarShowChargeSummary = 2131492914;

        public static final int stockaccents = 2131493043;

        public static final int testingAccount = 2131493031;

        public static final int tileBackground = 2131493014;

        public static final int tileBitmapType = 2131492927;

        public static final int tileColor = 2131492882;

        public static final int tileContacts = 2131492951;

        public static final int tileCustomIconOptions = 2131492920;

        public static final int tileExtraOpts = 2131492924;

        public static final int tileGmail = 2131492948;

        public static final int tileIcon = 2131492919;

        public static final int tileInternet = 2131492947;

        public static final int tileMarket = 2131492950;

        public static final int tileMessaging = 2131492946;

        public static final int tileMusic = 2131492949;

        public static final int tileOptionsTitle = 2131492926;

        public static final int tilePhone = 2131492945;

        public static final int tileSettingsTitle = 2131493105;

        public static final int tileSize = 2131492918;

        public static final int tileTextColor = 2131493041;

        public static final int tileTitle = 2131492917;

        public static final int tileVideos = 2131492952;

        public static final int tileWizard = 2131493117;

        public static final int titleForAppSelector = 2131493055;

        public static final int titleForOrientation = 2131493107;

        public static final int titleForSettings = 2131493048;

        public static final int tomorrow = 2131493132;

        public static final int transparentBar = 2131492894;

        public static final int transparentBarSummary = 2131492895;

        public static final int tutorialText = 2131493116;

        public static final int unfilterApp = 2131492979;

        public static final int uninstall = 2131492971;

        public static final int unselectAll = 2131493059;

        public static final int useBkImage = 2131493021;

        public static final int useCorrectSizeTiles = 2131493101;

        public static final int useCorrectSizeTilesDesc = 2131493102;

        public static final int useFaceColor = 2131493206;

        public static final int useIcon = 2131493054;

        public static final int useSSL = 2131493035;

        public static final int useSysfont = 2131493133;

        public static final int useSysfontDesc = 2131493134;

        public static final int useWp7Statusbar = 2131492892;

        public static final int useWp7StatusbarSummary = 2131492893;

        public static final int userName = 2131493032;

        public static final int visuals = 2131493098;

        public static final int waButton = 2131493184;

        public static final int waButtonItem = 2131493189;

        public static final int waMenu = 2131493185;

        public static final int waMenuItem = 2131493188;

        public static final int waNone = 2131493183;

        public static final int waNoneItem = 2131493187;

        public static final int waSwipe = 2131493186;

        public static final int waSwipeItem = 2131493190;

        public static final int waTitle = 2131493182;

        public static final int warnPichubMsg = 2131493156;

        public static final int warning = 2131493155;

        public static final int webTileSizeTitle = 2131493007;

        public static final int webtileSettingsTitle = 2131492996;

        public static final int webtileTitle = 2131492997;

        public static final int welcomeTitle = 2131493115;

        public static final int widgetAccess = 2131493181;

        public static final int widgetBackground = 2131492930;

        public static final int widgetCoversFullTile = 2131492933;

        public static final int widgetMode = 2131492931;

        public static final int widgetOptsTitle = 2131492928;

        public static final int widgetSize = 2131492929;

        public static final int widgets = 2131493191;

        public static final int wizErrorMsg = 2131493129;

        public static final int wizFail = 2131493123;

        public static final int wizGo = 2131493124;

        public static final int wizOK = 2131493122;

        public static final int wizPickLine = 2131493121;

        public static final int wizRunIC = 2131493127;

        public static final int wizRunICdesc = 2131493128;

        public static final int wizSuccessMsg = 2131493130;

        public static final int wizWarnMsg = 2131493126;

        public static final int wizWarning = 2131493125;

        public static final int wizardTxt1 = 2131493118;

        public static final int wizardTxt2 = 2131493119;

        public static final int wizardTxt3 = 2131493120;

        public static final int wizardWelcomeText = 2131493172;

        public static final int yes = 2131493019;
    }

    public static final class style {

        public static final int Theme_Translucent_Dark = 2131230722;

        public static final int Animations_PopDownMenu_Center = 2131230725;

        public static final int Animations_PopUpMenu_Center = 2131230730;

        public static final int Animations_PopUpMenu_Reflect = 2131230733;

        public static final int smallTitleText = 2131230720;

        public static final int Animations_PopDownMenu_Right = 2131230727;

        public static final int Animations_PopDownMenu_Left = 2131230726;

        public static final int DlgTheme = 2131230735;

        public static final int Animations_PopUpMenu_Left = 2131230731;

        public static final int Animations_PopDownMenu = 2131230724;

        public static final int TransTheme = 2131230736;

        public static final int Animations = 2131230723;

        public static final int bigTitleText = 2131230721;

        public static final int Animations_PopDownMenu_Reflect = 2131230728;

        public static final int Animations_PopUpMenu = 2131230729;

        public static final int Animations_PopUpMenu_Right = 2131230732;

        public static final int AppTheme = 2131230734;
    }

    public static final class styleable {

        public static final int com_admob_android_ads_AdView_refreshInterval = 4;

        public static final int Workspace_defaultScreen = 0;

        public static final int CellLayout_cellHeight = 1;

        public static final int Indicators_count = 1;

        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;

        public static final int CellLayout_longAxisStartPadding = 2;

        public static final int CellLayout_shortAxisEndPadding = 5;

        public static final int DeleteZone_direction = 0;

        public static final int com_admob_android_ads_AdView_backgroundColor = 0;

        public static final int CellLayout_longAxisCells = 7;

        public static final int com_admob_android_ads_AdView_keywords = 3;

        public static final int CellLayout_shortAxisStartPadding = 4;

        public static final int CellLayout_cellWidth = 0;

        public static final int CellLayout_longAxisEndPadding = 3;

        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;

        public static final int CellLayout_shortAxisCells = 6;

        public static final int Indicators_direction = 0;

        public static final int[] CellLayout = new int[]{2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981};

        public static final int[] DeleteZone = new int[]{2130771968};

        public static final int[] Indicators = new int[]{2130771968, 2130771982};

        public static final int[] Workspace = new int[]{2130771983};

        public static final int[] com_admob_android_ads_AdView = new int[]{2130771969, 2130771970, 2130771971, 2130771972, 2130771973};
    }

    public static final class xml {

        public static final int prefs = 2131034113;

        public static final int tilepref = 2131034114;

        public static final int edittile = 2131034112;

        public static final int widgetprefs = 2131034115;
    }

}
