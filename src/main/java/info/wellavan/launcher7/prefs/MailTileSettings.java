/*
 * Settings screen that creates or edits a mail tile through a three-page pivot: the mailbox
 * account, the tile's visuals, and extras for face 0 (a launch shortcut plus the face's title,
 * icon, background and color). When an id above zero arrives in the extras, onCreate first loads
 * that tile, its mailbox and its flip state, and only then builds the pages, because each page's
 * setup reads tileToEdit, mailBox and mFlipState. The create button starts ValidatorTask, which
 * builds and validates a Mailbox from the page-one fields on a worker thread. createTile then
 * packs every setting into the result Intent and, for an edited tile, also writes the changes to
 * LaunchDb and the cube launch store. Picker activities and dialogs fill the shortcut and face
 * fields through onActivityResult and the advanced activity browser.
 */
package info.wellavan.launcher7.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.att.preference.colorpicker.ColorPickerDialog;
import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.widget.WPCheckBox;
import com.taltelio.android.wp7ui.widget.WPTextBox;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.AccentPicker;
import info.wellavan.launcher7.ApplicationSelector;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TileEditWp7Activity.Action;
import info.wellavan.launcher7.TileEditWp7Activity.App;
import info.wellavan.launcher7.apppicker.Model;
import info.wellavan.launcher7.apppicker.Utilities;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.CubeTileLaunchInfo;
import info.wellavan.launcher7.db.IResetModel;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.mail.ExchangeMailbox;
import info.wellavan.launcher7.mail.IMAPMailbox;
import info.wellavan.launcher7.mail.MailService;
import info.wellavan.launcher7.mail.Mailbox;
import info.wellavan.launcher7.tiles.MailTile;
import info.wellavan.launcher7.views.AutoTextView;
import info.wellavan.launcher7.views.PivotControl;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MailTileSettings extends VisualsActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult matches each value to route one
	 * picker's result, so every code used there must stay distinct.
	 */
	static final int REQUEST_PICK_ACCENT_FOR_FACE0 = 113;
	static final int REQUEST_CREATE_SHORTCUT = 112;		
	static final int REQUEST_PICK_SHORTCUT = 111;
	static final int REQUEST_PICK_FACE_SD_ICON = 116;
	static final int REQUEST_PICK_FACE_BONUS_ICON = 115;
	static final int REQUEST_PICK_FACE_STOCK_ICON = 114;
	static final int REQUEST_PICK_FACE_SD_BKG = 119;
	static final int REQUEST_PICK_FACE_BONUS_BKG = 118;
	static final int REQUEST_PICK_FACE_STOCK_BKG = 117;

	
	/**
	 * ENABLE_FLIP and ENABLE_CUBE go into createTile's result Intent, next to the account and face
	 * keys below.
	 */
	public static final String ENABLE_FLIP = "enableFlip";
	public static final String ENABLE_CUBE = "enableCube";
	/**
	 * Pivot page indices; onCreate adds the pages to views and to the pivot in this order, so
	 * views.get(PAGE_x) and the pivot's page index agree.
	 */
	static final int PAGE_MAILBOX = 0;
	static final int PAGE_VISUALS = 1;
	static final int PAGE_EXTRAS = 2;
	
	/**
	 * Keys of the extras createTile puts on the result Intent; MAILBOX_TYPE carries the BoxTypes
	 * constant's name, so renaming a constant changes the value written.
	 */
	public static final String SERVICE_URL = "serviceUrl";
	public static final String POLLING_INTERVAL = "pollingInterval";
	public static final String DOMAIN_NAME = "domainName";
	public static final String MAILBOX_TYPE = "mailboxType";
	public static final String PASSWORD = "password";
	public static final String USER_NAME = "userName";
	public static final String IMAP_PATH = "imapPath";
	public static final String USE_SSL = "useSSL";
	public static final String SERVER_PORT = "serverPort";
	public static final String SERVER_NAME = "serverName";
	public static final String APP_NAME = "appName";
	public static final String PKG_NAME = "pkgName";
	
	public static final String FACE_TITLE = "faceTitle";
	public static final String SHORTCUT_TITLE = "shortcutTitle";
	public static final String SHORTCUT_INTENT = "shortcutIntent";
	public static final String SHORTCUT_ICON = "shortcutIcon";
	public static final String FACE_COLOR = "faceColor";
	public static final String FACE_HAS_COLOR = "faceHasColor";
	public static final String FACE_HAS_ICON = "faceHasIcon";
	public static final String FACE_ICON_URI = "faceIconUri";
	public static final String FACE_BACKGROUND = "faceBackground";
	public static final String FACE_HAS_BACKGROUND = "faceHasBackground";
	

	/**
	 * Default tile icons; the spinner listener swaps between them only while iconModified is
	 * false, that is until the user has chosen an icon.
	 */
	static final String ASSET_BASE = "file:///android_asset/myicons/";
	static final String GMAIL_ASSET = ASSET_BASE + "Mail2.png";
	static final String OUTLOOK_ASSET = ASSET_BASE + "Outlook.png";
	static final String YAHOO_ASSET = ASSET_BASE+"Yahoo.png";
	
	/**
	 * Face icon used whenever the extras page starts with nothing set: for a new tile, and when
	 * the cube checkbox is turned on with an empty face title.
	 */
	private static final String DEFAULT_FACE_ICON_URI = ASSET_BASE+"CreateMail.png";
	

	static final String TAG = "gllauncher";

	/**
	 * Spinner positions 0 to 3 map to IMAP, GOOGLE, YAHOO and EXCHANGE in that order, both ways in
	 * initPage1 and again in testAccount, so the mailboxTypes string array must list them the same
	 * way.
	 */
	public static enum BoxTypes
	{
		IMAP, GOOGLE, YAHOO, EXCHANGE;
	};

	private Spinner mSpinner;

	private View imapContainer;
	private View exchangeContainer;
	private WPTextBox serviceUrl;
	private TextView launchAppTitle;
	private WPTextBox imapPath;
	private Button mailTileButton;
	private View genericImapContainer;
	private WPCheckBox useSSL;
	private WPTextBox imapPort;
	private WPTextBox imapUser;
	private WPTextBox imapPassword;
	private WPTextBox imapServer;
	private WPTextBox interval;
	private View intervalContainer;
	
	private WPTextBox exchangeUser;
	private WPTextBox exchangePassword;
	private WPTextBox exchangeDomain;
	private WPTextBox exchangeServer;
	private WPTextBox exchangeInterval;

	/**
	 * Application the tile launches; createTile dereferences it, so the create button refuses to
	 * start validation while it is null.
	 */
	private AppItem selectedAppItem = null;
	/**
	 * Installed packages gathered by startAdvancedShortcut and shown as groups by displayResults;
	 * each App's mActions is filled lazily when its group is first expanded.
	 */
	private List<App> mApplications = new ArrayList<App>();

	/**
	 * Default tile titles for each mailbox type; onCreate reads them before building the pages
	 * because the spinner listener and isTitleUnchanged compare against them.
	 */
	private String gYahoo, gGMail, gOutlook, gMail;
	
	/**
	 * Flip and cube switches; they hold defaults for a new tile and are replaced by readFlipState
	 * when editing.
	 */
	private MailTile.FlipState mFlipState = new MailTile.FlipState();
	private WPCheckBox mEnableFlipControl;
	private WPCheckBox mEnableCubeControl;
	/**
	 * Stored mailbox of the tile being edited, or null for a new tile; initPage1 copies its server
	 * settings into the form.
	 */
	private Mailbox mailBox = null;

	/**
	 * Theme darkness recorded when the screen last paused; onResume writes it back into the global
	 * WPTheme state.
	 */
	private boolean themeWasDark;
	private ArrayList<View> views;
	private PivotControl pivot;
	private ProgressDialog pDlg;
	/**
	 * Icon URI the edited tile had when loaded; createTile compares the final icon against it to
	 * decide whether the tile's cached image must be dropped.
	 */
	String mOriginalIconUri;

	/**
	 * True only between the change-color click and the next context item, so onContextItemSelected
	 * knows the menu is for the face color rather than for the parent class.
	 */
	private boolean mMyContextMenu = false;
	private TextView shortcutTitle;
	/**
	 * Launch target of the extras page's shortcut (icon resource, Intent and title). The shortcut,
	 * mailer and advanced pickers set these fields, and the clear button resets them.
	 */
	private Intent.ShortcutIconResource mShortcutIcon;
	private Intent mShortcutIntent;
	private String mShortcutTitle;
	private ViewGroup mIconGroup;
	private ViewGroup mBackgroundGroup;
	private ViewGroup mColorGroup;
	private WPCheckBox mExtraIcon;
	private WPCheckBox mExtraColor;
	private WPCheckBox mExtraBackground;
	/**
	 * Face 0 settings passed to createTile; the icon and background strings are either the
	 * filename a stock or bonus picker returned or a gallery data URI.
	 */
	private String mFaceTitle;
	private String mFaceIconUri;
	private String mFaceBkgUri;
	private int mFaceColor;
	private ImageView mFaceColorImage;
	private AutoTextView mFaceIconText;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must be requested before setContentView installs the layout, or the window rejects the
		// feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailtilesettings);

		initialize();
		
		themeWasDark = WPTheme.isDark();
		selectedIcon = GMAIL_ASSET;

		// An id extra above zero means edit mode; a missing extra or an id of 0 leaves tileToEdit
		// null and builds a new tile.
		if (getIntent().getExtras() != null)
		{
			int tileId = getIntent().getExtras().getInt("id", 0);
			if (tileId > 0)
			{
				LaunchDb db = LaunchDb.getInstance(this);
				Cursor c = db.getTileCursorForTile(tileId);
				if (c != null)
				{
					// Everything the page initializers read is loaded here, before the pivot pages
					// are built further down.
					if (c.moveToFirst())
					{
						tileToEdit = (MailTile) db.createTileFromDbCursor(c);
						tileToEdit.loadExtraVisuals(this);
						tileToEdit.loadColor(this);
						((MailTile)tileToEdit).loadCubeLaunchInfo(this);
						findAppItem();
						mailBox = MailService.openMailbox(this, tileId);
						mOriginalIconUri = tileToEdit.getIconUri();
						
						// Flip and cube flags come from the tile's mailbox store file, not from
						// the tile row; a failed read yields FlipState defaults.
						mFlipState = readFlipState(tileId);
					}
					
					c.close();
				}
			}
		}

		// Keeps the soft keyboard closed when the screen opens, until a text box is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		gYahoo = getResources().getString(R.string.mailYahoo);
		gGMail = getResources().getString(R.string.mailGMail);
		gMail = getResources().getString(R.string.mailMail);
		gOutlook = getResources().getString(R.string.mailOutlook);
		

		views = new ArrayList<View>();
		final String[] titles = getResources().getStringArray(R.array.mailboxSettingPages);
		pivot = (PivotControl) findViewById(R.id.pivot);
		views.add(getLayoutInflater().inflate(R.layout.mailtilesetpage1, null));
		views.add(getLayoutInflater().inflate(R.layout.visualspage, null));
		views.add(getLayoutInflater().inflate(R.layout.mailtilesetpage3, null));
		// Pages are attached to the pivot before their init methods run, because initExtrasPage
		// and the cube listener find face0TitleText through the activity rather than the page
		// root.
		pivot.addPage(views.get(PAGE_MAILBOX));
		pivot.addPage(views.get(PAGE_VISUALS));
		pivot.addPage(views.get(PAGE_EXTRAS));
		pivot.setTitles(titles);
		pivot.setActivePage(PAGE_MAILBOX);
		
		initPage1(views.get(PAGE_MAILBOX));
		initVisualsPage(views.get(PAGE_VISUALS));
		initExtrasPage(views.get(PAGE_EXTRAS));
		
		View filler = findViewById(R.id.filler);

		// The filler strip takes the color opposite to the theme: white on dark, black on light.
		if (WPTheme.isDark())
		{
			filler.setBackgroundColor(0xffffffff);
		}
		else
		{
			filler.setBackgroundColor(0xff000000);
		}
		
		// Starts with the generic mail title; the spinner callback replaces it with its own type's
		// default while the title still equals one of the four defaults.
		tileTitle.setText(gMail);
		
		// For an edited tile, a missing or empty icon URI means the icon option was off.
		if (tileToEdit != null)
		{
			if (tileToEdit.getIconUri() == null || tileToEdit.getIconUri().length()<1)
				mUseIcon.setChecked(false);
			else
				mUseIcon.setChecked(true);
		}

		// Shows the launch app's name once findAppItem has resolved it.
		if (selectedAppItem != null)
		{
			updateAppName();
			updateShortcutName();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Cancelling means the caller creates or changes nothing; createTile calls the same
		// finishActivity(897) before finishing.
		setResult(RESULT_CANCELED);
		finishActivity(897);
		finish();
	}

	private void initPage1(View pageRoot)
	{
		mSpinner = (Spinner) pageRoot.findViewById(R.id.mailboxTypeSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mailboxTypes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		// A new tile starts on position 0 (IMAP). An edited tile maps its stored type to the
		// position the listener below uses, and falls back to 0 when no stored mailbox was found.
		if (tileToEdit == null)
			mSpinner.setSelection(0);
		else
		{
			int sel = 0;
			if (mailBox != null)
			{
				switch (mailBox.actualMailboxType)
				{
				case IMAP:
					sel = 0;
					break;
				case GOOGLE:
					sel = 1;
					break;
				case YAHOO:
					sel = 2;
					break;
				case EXCHANGE:
					sel = 3;
					break;
				}
			}
			mSpinner.setSelection(sel);
		}
		// The listener reads containers and text boxes that this method looks up further down; it
		// relies on the first selection callback arriving after they are assigned.
		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				// This default only matters for a position outside 0 to 3.
				BoxTypes type = BoxTypes.GOOGLE;

				switch (position)
				{
				case 0:
					type = BoxTypes.IMAP;
					break;
				case 1:
					type = BoxTypes.GOOGLE;
					break;
				case 2:
					type = BoxTypes.YAHOO;
					break;
				case 3:
					type = BoxTypes.EXCHANGE;
					break;
				}

				// Each type shows its settings panel. Unless the user has already picked an icon
				// or typed a custom title, it also swaps in that type's default icon and title;
				// for example, a title still equal to gGMail becomes gOutlook when EXCHANGE is
				// selected.
				if (type == BoxTypes.EXCHANGE)
				{
					imapContainer.setVisibility(View.GONE);
					exchangeContainer.setVisibility(View.VISIBLE);
					if (!iconModified)
					{
						selectedIcon = OUTLOOK_ASSET;
						updateSelectedIcon();
					}
					if (isTitleUnchanged())
					{
						tileTitle.setText(gOutlook);
					}
				}
				else
				{
					imapContainer.setVisibility(View.VISIBLE);
					exchangeContainer.setVisibility(View.GONE);
					// GOOGLE hides the server and polling fields because validateGoogle fixes
					// them. The user box gets a domain suffix only when it is empty, with the
					// cursor placed before the suffix so the name is typed in front of it.
					if (type == BoxTypes.GOOGLE)
					{
						imapPath.setText("INBOX");
						{
							if (imapUser.getText().toString().length() < 1)
							{
								imapUser.setText("@gmail.com");
								imapUser.setSelection(0, 0);
							}
						}
						genericImapContainer.setVisibility(View.GONE);
						intervalContainer.setVisibility(View.GONE);
						if (!iconModified)
						{
							selectedIcon = GMAIL_ASSET;
							updateSelectedIcon();
						}
						if (isTitleUnchanged())
						{
							tileTitle.setText(gGMail);
						}
					}
					else if (type == BoxTypes.YAHOO)
						{
							imapPath.setText("INBOX");
							{
								// YAHOO removes only the exact suffix the GOOGLE branch prefilled,
								// so a real user name survives; its polling field stays visible
								// because validateYahoo reads it.
								if ("@gmail.com".equals(imapUser.getText().toString()))
								{
									imapUser.setText("");
									imapUser.setSelection(0, 0);
								}
							}
							genericImapContainer.setVisibility(View.GONE);
							intervalContainer.setVisibility(View.VISIBLE);
							if (!iconModified)
							{
								selectedIcon = YAHOO_ASSET;
								updateSelectedIcon();
							}
							if (isTitleUnchanged())
							{
								tileTitle.setText(gYahoo);
							}
						}
						else
					{
							// IMAP shows every server field and, unlike GOOGLE and YAHOO, leaves
							// the path box as it is instead of forcing INBOX.
							genericImapContainer.setVisibility(View.VISIBLE);
							intervalContainer.setVisibility(View.VISIBLE);
							if (!iconModified)
							{
								selectedIcon = GMAIL_ASSET;
								updateSelectedIcon();
							}
							if (isTitleUnchanged())
							{
								tileTitle.setText(gMail);
							}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{

			}
		});

		imapContainer = pageRoot.findViewById(R.id.imapSettings);
		exchangeContainer = pageRoot.findViewById(R.id.exchangeSettings);

		launchAppTitle = (TextView) pageRoot.findViewById(R.id.launchAppTitle);
		imapPath = (WPTextBox) pageRoot.findViewById(R.id.imapPath);
		
		mailTileButton = (Button) findViewById(R.id.mailtilebutton);

		genericImapContainer = pageRoot.findViewById(R.id.genericImapSettings);
		useSSL = (WPCheckBox) pageRoot.findViewById(R.id.useSSL);
		imapPort = (WPTextBox) pageRoot.findViewById(R.id.serverport);
		imapUser = (WPTextBox) pageRoot.findViewById(R.id.imapAccount);
		imapPassword = (WPTextBox) pageRoot.findViewById(R.id.imapPassword);
		imapServer = (WPTextBox) pageRoot.findViewById(R.id.servername);
		interval = (WPTextBox) pageRoot.findViewById(R.id.pollingSpeed);
		intervalContainer = pageRoot.findViewById(R.id.genericYahooOpts);
		
		exchangeUser = (WPTextBox) pageRoot.findViewById(R.id.exchangeUser);
		exchangePassword = (WPTextBox) pageRoot.findViewById(R.id.exchangePassword);
		exchangeDomain = (WPTextBox) pageRoot.findViewById(R.id.exchangeDomain);
		exchangeServer = (WPTextBox) pageRoot.findViewById(R.id.exchangeServer);
		serviceUrl = (WPTextBox) pageRoot.findViewById(R.id.serviceUrl);
		exchangeInterval = (WPTextBox) pageRoot.findViewById(R.id.exchangePollInterval);
		// Both checkboxes start from mFlipState, which readFlipState filled when a tile is being
		// edited.
		mEnableFlipControl = (WPCheckBox) pageRoot.findViewById(R.id.flipper);
		mEnableFlipControl.setChecked(mFlipState.mEnableFlip);
		
		mEnableCubeControl = (WPCheckBox) pageRoot.findViewById(R.id.cube3d);
		mEnableCubeControl.setChecked(mFlipState.mEnableCube);
		// Turning the cube on while the face title is empty resets the whole face to defaults. The
		// three listeners are called by hand because setChecked only notifies when the checked
		// state actually changes.
		mEnableCubeControl.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked) {
					WPTextBox ctrl = (WPTextBox) findViewById(R.id.face0TitleText);
					String txt = ctrl.getText().toString();
					if (txt == null || "".equals(txt))
					{
						ctrl.setText(getResources().getString(R.string.newMail));
						mFaceBkgUri = "";
						mFaceIconUri = DEFAULT_FACE_ICON_URI;
						mFaceColor = WPTheme.getThemeColor();
						
						mExtraBackground.setChecked(false);
						mExtraColor.setChecked(false);
						mExtraIcon.setChecked(true);
						
						mColorListener.onCheckedChanged(mExtraColor, mExtraColor.isChecked());
						mIconListener.onCheckedChanged(mExtraIcon, mExtraIcon.isChecked());
						mBkgListener.onCheckedChanged(mExtraBackground, mExtraBackground.isChecked());
						updateFaceIconText();
					}
				}
			}
		});

		// Initial panel state before any selection callback: the IMAP panel with its generic
		// server fields; the spinner listener then adjusts it for the selected type.
		exchangeContainer.setVisibility(View.GONE);
		imapContainer.setVisibility(View.VISIBLE);
		genericImapContainer.setVisibility(View.VISIBLE);

		// Fonts must be loaded from assets before getFontSet is used just below.
		WPFonts.setFonts(getAssets());
		AutoTextView autoText = (AutoTextView) pageRoot.findViewById(R.id.sslTitle);
		autoText.setTypeface(WPFonts.getFontSet().getRegular());

		AutoTextView freqTitle = (AutoTextView) pageRoot.findViewById(R.id.freqtitle);
		freqTitle.setTypeface(WPFonts.getFontSet().getRegular());
		interval.hideLabel();

		AutoTextView freqTitle2 = (AutoTextView) pageRoot.findViewById(R.id.freqtitle2);
		freqTitle2.setTypeface(WPFonts.getFontSet().getRegular());
		exchangeInterval.hideLabel();

		// New tiles get port 143 and an interval of 1. Edited tiles copy the single stored server
		// record into both the IMAP and the Exchange forms, so user name, password and server
		// carry over if the type is switched.
		if (tileToEdit == null)
		{
			imapPort.setText("143");
			interval.setText("1");
			exchangeInterval.setText("1");
		}
		else
		{
			if (mailBox != null && mailBox.mServer != null)
			{
				imapPath.setText(mailBox.mServer.imapPath);
				useSSL.setChecked(mailBox.mServer.useSSL);
				imapPort.setText(Integer.toString(mailBox.mServer.serverPort));
				imapUser.setText(mailBox.mServer.userName);
				imapPassword.setText(mailBox.mServer.password);
				imapServer.setText(mailBox.mServer.serverName);
				interval.setText(Integer.toString(mailBox.mServer.pollInterval));
				
				exchangeUser.setText(mailBox.mServer.userName);
				exchangePassword.setText(mailBox.mServer.password);
				exchangeDomain.setText(mailBox.mServer.domain);
				exchangeServer.setText(mailBox.mServer.serverName);
				serviceUrl.setText(mailBox.mServer.serviceUrl);
				exchangeInterval.setText(Integer.toString(mailBox.mServer.pollInterval));
			}
		}

		// Swaps the port between 143 and 993 only when it holds the default of the other SSL
		// state: checking SSL turns 143 into 993, but 8143 stays as it is. Text that does not
		// parse counts as 0 and is left alone.
		useSSL.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				int port = 0;
				try
				{
					port = Integer.parseInt(imapPort.getText().toString());
				}
				catch (Exception err)
				{

				}
				if (isChecked && port == 143)
				{
					imapPort.setText("993");
				}
				if (!isChecked && port == 993)
				{
					imapPort.setText("143");
				}
			}
		});

		// Validation needs an app to launch first; the progress dialog stays up until
		// ValidatorTask's onPostExecute dismisses it.
		mailTileButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (selectedAppItem == null)
				{
					Toast.makeText(MailTileSettings.this, R.string.noAppPicked, Toast.LENGTH_SHORT).show();
				}
				else
				{
					String msg = getResources().getString(R.string.testingAccount);
					pDlg = ProgressDialog.show(MailTileSettings.this, "", msg, true, false);
					ValidatorTask task = new ValidatorTask();
					// The spinner position is handed to testAccount, which maps it to a validator.
					task.execute(mSpinner.getSelectedItemPosition());
				}
			}

		});

		// Rebuilds the service URL from the server name on every edit, overwriting any hand-typed
		// URL. The watcher is added after the stored values were filled in above, so loading an
		// edited tile keeps its saved URL.
		exchangeServer.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
				serviceUrl.setText("https://" + exchangeServer.getText().toString() + "/ews/Exchange.asmx");
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
			}
		});

		Button appPicker = (Button) findViewById(R.id.mailtileapppicker);
		appPicker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAppPicker();
			}
		});

	}

	/**
	 * Runs testAccount on a worker thread and handles the outcome on the UI thread: a validated
	 * mailbox goes straight to createTile, and anything else prompts the user whether to save
	 * anyway.
	 */
	private class ValidatorTask extends AsyncTask<Integer, Void, Mailbox>
	{
		@Override
		protected Mailbox doInBackground(Integer... ints)
		{
			Mailbox box = MailTileSettings.this.testAccount(ints[0]);
			return box;
		}

		@Override
		protected void onPostExecute(final Mailbox mbox)
		{
			// testAccount returns null only for a position outside 0 to 3; in that case the yes
			// button has nothing to save and only closes the dialog.
			if (mbox == null || mbox.mServer.validated == false)
			{
				// Exceptions from dismiss are ignored so that the result handling below still
				// runs.
				try
				{
					pDlg.dismiss();
				}
				catch (Exception err)
				{

				}
				AlertDialog.Builder builder = new AlertDialog.Builder(MailTileSettings.this);
				builder.setTitle(R.string.mailboxWarningTitle);
				builder.setMessage(R.string.mailboxWarningMessage);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						if (mbox != null)
						{
							createTile(mbox);
						}
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
					}
				});

				// Validation may end after the activity has started finishing; showing the dialog
				// is then skipped, and a failed show is only logged.
				if (!MailTileSettings.this.isFinishing())
				{
					try
					{
						builder.show();
					}
					catch (Exception err)
					{
						Log.w("gllauncher", "Failed to show dialog", err);
					}
				}
			}
			else
			{
				try
				{
					pDlg.dismiss();
				}
				catch (Exception err)
				{

				}
				createTile(mbox);
			}
		}
	}

	private void initExtrasPage(View root)
	{
		shortcutTitle = (TextView) root.findViewById(R.id.launchShortcutTitleText);
		mFaceIconText = (AutoTextView) root.findViewById(R.id.tileIconText);
		
		// An edited tile reads face 0's CubeTileLaunchInfo; a new tile gets the newMail title,
		// DEFAULT_FACE_ICON_URI and the theme color.
		if (tileToEdit != null) {
			MailTile m = (MailTile) tileToEdit;
			CubeTileLaunchInfo shortcutInfo = m.getShortcutLaunchInfo(0);
			if (shortcutInfo != null && shortcutInfo.mActive && shortcutInfo.mIsShortcut &&
					shortcutInfo.mTitle != null)
				shortcutTitle.setText(shortcutInfo.mTitle);
			mShortcutIcon = shortcutInfo.mShortcut;
			mShortcutIntent = shortcutInfo.mShortcutIntent;
			mShortcutTitle = shortcutInfo.mTitle;
			mFaceTitle = shortcutInfo.mFaceTitle;
			mFaceIconUri = shortcutInfo.mIconUri;
			mFaceBkgUri = shortcutInfo.mBackgroundUri;
			// Without a stored color, the face falls back to the theme color, which is also what
			// the preview shows.
			if (shortcutInfo.mHasColor)
				mFaceColor = shortcutInfo.mColor;
			else
				mFaceColor = WPTheme.getThemeColor();
		} else {
			mFaceTitle=getResources().getString(R.string.newMail);
			((WPTextBox) findViewById(R.id.face0TitleText)).setText(mFaceTitle);
			mFaceIconUri = DEFAULT_FACE_ICON_URI;
			mFaceColor = WPTheme.getThemeColor();
		}
		updateFaceIconText();
		
		// Overwrites the title box from mFaceTitle for both new and edited tiles.
		WPTextBox tb = (WPTextBox) root.findViewById(R.id.face0TitleText);
		tb.setText(mFaceTitle);

		Button shortcutPicker = (Button) root.findViewById(R.id.mailtileshortcutpicker);
		shortcutPicker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickNewMailShortcut();
			}
		});
		Button mailerPicker = (Button) root.findViewById(R.id.mailtilemailapppicker);
		mailerPicker.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				pickMailerApp();
			}
		});

		Button clearShortcut = (Button) root.findViewById(R.id.mailtileclearshortcut);
		clearShortcut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing leaves an empty title rather than null; createTile passes these fields
				// on exactly as they are.
				shortcutTitle.setText("");
				mShortcutIcon = null;
				mShortcutIntent = null;
				mShortcutTitle = "";
			}
		});
		
		((AutoTextView) root.findViewById(R.id.subtitle)).setTypeface(WPFonts.getFontSet().getBold());
		ImageView colorPicker = (ImageView) root.findViewById(R.id.colorpicker);
		colorPicker.setImageBitmap(getColorPreview(mFaceColor));
		mFaceColorImage = colorPicker;
		
		mExtraIcon = (WPCheckBox) root.findViewById(R.id.useIcon);
		mExtraBackground = (WPCheckBox) root.findViewById(R.id.useBkgImage);
		mIconGroup = (ViewGroup) root.findViewById(R.id.iconOptions);
		mBackgroundGroup = (ViewGroup) root.findViewById(R.id.bmapoptionscontainer);
		mExtraColor = (WPCheckBox) root.findViewById(R.id.useFaceColor);
		mColorGroup = (ViewGroup) root.findViewById(R.id.tilebkgOptions);
		
		// Listeners are attached before setChecked below, so real state changes update the option
		// groups right away.
		mExtraIcon.setOnCheckedChangeListener(mIconListener);
		mExtraBackground.setOnCheckedChangeListener(mBkgListener);
		mExtraColor.setOnCheckedChangeListener(mColorListener);
		
		if (tileToEdit != null) {
			MailTile m = (MailTile) tileToEdit;
			CubeTileLaunchInfo linfo = m.getShortcutLaunchInfo(0);
			// An empty URI marks the face icon or background as switched off.
			mExtraIcon.setChecked(!"".equals(linfo.mIconUri));
			mExtraBackground.setChecked(!"".equals(linfo.mBackgroundUri));
			mExtraColor.setChecked(linfo.mHasColor);
			if (linfo.mHasColor) {
				colorPicker.setImageBitmap(getColorPreview(linfo.mColor));
			}
		} else {
			mExtraIcon.setChecked(true);
			mExtraBackground.setChecked(false);
			mExtraColor.setChecked(false);
		}
		
		
		((Button) root.findViewById(R.id.changeColor)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Marks the coming context menu as the face color menu; changeTileColor is
				// inherited from the parent class.
				mMyContextMenu = true;
				changeTileColor();
			};
		});
		((Button) root.findViewById(R.id.resetColor)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mFaceColor = WPTheme.getThemeColor();
				mFaceColorImage.setImageBitmap(getColorPreview(mFaceColor));
			}
		});
			
		// setChecked fires these only on a change, so each is called once here to sync its group's
		// visibility with its checkbox.
		mIconListener.onCheckedChanged(mExtraIcon, mExtraIcon.isChecked());
		mBkgListener.onCheckedChanged(mExtraBackground, mExtraBackground.isChecked());
		mColorListener.onCheckedChanged(mExtraColor, mExtraColor.isChecked());
		
		((Button)root.findViewById(R.id.selectStock)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Stock and bonus pickers answer with a filename extra, while the gallery answers
				// with a data URI, so the SD requests have their own result handlers.
				openStock(REQUEST_PICK_FACE_STOCK_ICON);
			}
		});
		
		((Button)root.findViewById(R.id.selectBonus)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openBonus(REQUEST_PICK_FACE_BONUS_ICON);
			}
		});
		
		((Button)root.findViewById(R.id.selectSd)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openGallery(REQUEST_PICK_FACE_SD_ICON);
			}
		});
		
		((Button)root.findViewById(R.id.selectStock2)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openStock(REQUEST_PICK_FACE_STOCK_BKG);
			}
		});
		
		((Button)root.findViewById(R.id.selectBonus2)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openBonus(REQUEST_PICK_FACE_BONUS_BKG);
			}
		});
		
		((Button)root.findViewById(R.id.selectSd2)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openGallery(REQUEST_PICK_FACE_SD_BKG);
			}
		});
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean retValue;
		
		// Items from menus this screen did not open go to the parent class. The flag is cleared on
		// first use so that later menus are not misread.
		if (!mMyContextMenu) {
			retValue = super.onContextItemSelected(item);
		} else {
			mMyContextMenu = false;
			// Stock accents open AccentPicker for face 0 and return through
			// REQUEST_PICK_ACCENT_FOR_FACE0; a custom color sets mFaceColor directly from the
			// color dialog.
			if (item.getItemId()==R.id.stockaccents)
			{
				Intent i = new Intent(this, AccentPicker.class);
				i.putExtra("itemPos", 0);
				i.putExtra("globalColor", false);
				startActivityForResult(i, REQUEST_PICK_ACCENT_FOR_FACE0);
			}
			else if (item.getItemId()==R.id.customcolor)
			{
				openColorPicker(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						mFaceColor = color;
						mFaceColorImage.setImageBitmap(getColorPreview(mFaceColor));
					}
					
				});
			} 
			else
			{
				// Unknown items still reach the parent while the flag is set; the flag has already
				// been cleared by then.
				return super.onContextItemSelected(item);
			}
			
			retValue = true;
		}
		
		return retValue;
	}

	/**
	 * Offers two shortcut paths: the platform's create-shortcut picker at position 0 and the
	 * advanced activity browser at position 1.
	 */
	private void pickNewMailShortcut()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.pickShortcutMenuTitle);
		String []values = new String[] {
			getResources().getString(R.string.pickShortcut),
			getResources().getString(R.string.advanced)
		};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, values);
		b.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					startNormalShortcut();
					break;
				case 1:
					startAdvancedShortcut();
					break;
				}
			}
		});			
		b.show();		
	}
	
	private void createTile(Mailbox mailbox)
	{
		// A poll interval below 1 blocks saving. The validators leave 0 when the interval text
		// does not parse, so non-numeric input ends up here, while GOOGLE always passes with its
		// fixed 60000.
		if (mailbox.mServer.pollInterval < 1)
		{
			Toast.makeText(this, R.string.intervalInvalidValue, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The result Intent carries every setting back to the caller; saveVisualsData adds the
			// visuals page's fields.
			Intent data = new Intent();
			data.putExtra(SERVER_NAME, mailbox.mServer.serverName);
			data.putExtra(SERVER_PORT, mailbox.mServer.serverPort);
			data.putExtra(USE_SSL, mailbox.mServer.useSSL);
			data.putExtra(IMAP_PATH, mailbox.mServer.imapPath);
			data.putExtra(USER_NAME, mailbox.mServer.userName);
			data.putExtra(PASSWORD, mailbox.mServer.password);
			data.putExtra(MAILBOX_TYPE, mailbox.actualMailboxType.toString());
			data.putExtra(DOMAIN_NAME, mailbox.mServer.domain);
			data.putExtra(POLLING_INTERVAL, mailbox.mServer.pollInterval);
			data.putExtra(SERVICE_URL, mailbox.mServer.serviceUrl);
			data.putExtra(ENABLE_FLIP, mEnableFlipControl.isChecked());
			data.putExtra(ENABLE_CUBE, mEnableCubeControl.isChecked());
			data.putExtra(SHORTCUT_ICON, mShortcutIcon);
			data.putExtra(SHORTCUT_INTENT, mShortcutIntent);
			data.putExtra(SHORTCUT_TITLE, mShortcutTitle);
			data.putExtra(FACE_TITLE, ((WPTextBox)findViewById(R.id.face0TitleText)).getText().toString());
			data.putExtra(FACE_COLOR, mFaceColor);
			data.putExtra(FACE_HAS_COLOR, mExtraColor.isChecked());
			data.putExtra(FACE_HAS_ICON, mExtraIcon.isChecked());
			data.putExtra(FACE_ICON_URI, mFaceIconUri);
			data.putExtra(FACE_BACKGROUND, mFaceBkgUri);
			data.putExtra(FACE_HAS_BACKGROUND, mExtraBackground.isChecked());
			
			// selectedAppItem is non-null here because the create button checks it before starting
			// validation.
			data.putExtra(APP_NAME, selectedAppItem.componentName.getClassName());
			data.putExtra(PKG_NAME, selectedAppItem.componentName.getPackageName());
			saveVisualsData(data);
			
			// An edited tile is also written here directly, not only returned through the result.
			if (tileToEdit != null)
			{
				data.putExtra("id", tileToEdit.getId());
				tileToEdit.setAppName(selectedAppItem.componentName.getClassName());
				tileToEdit.setPkgName(selectedAppItem.componentName.getPackageName());
				tileToEdit.titleText = tileTitle.getText().toString();
				if (mUseIcon.isChecked())
					tileToEdit.setIconUri(selectedIcon);
				else
					tileToEdit.setIconUri(null);
				tileToEdit.setColor(selectedColor);
				// removeCache becomes true when the main icon, the face icon or the face
				// background differs from what was stored. Example: an original icon of null with
				// mUseIcon checked and GMAIL_ASSET selected gives true; the same URI as before
				// gives false unless one of the face URIs changed.
				boolean removeCache = false;
				if (mOriginalIconUri == null)
				{
					if (tileToEdit.getIconUri()!=null)
						removeCache=true;
				}
				else
				{
					if (mOriginalIconUri.equals(tileToEdit.getIconUri()))
						removeCache = false;
					else
						removeCache = true;
				}
				
				MailTile m = (MailTile) tileToEdit;
				CubeTileLaunchInfo oldInfo = m.getShortcutLaunchInfo(0);
				
				// A null face URI against a stored non-null one, or any pair of unequal strings,
				// forces the cache to be dropped.
				if (mFaceIconUri == null)
				{
					if (oldInfo.mIconUri!=null)
						removeCache=true;
				}
				else
				{
					if (!mFaceIconUri.equals(oldInfo.mIconUri))
						removeCache = true;
				}
				
				if (mFaceBkgUri == null)
				{
					if (oldInfo.mBackgroundUri!=null)
						removeCache=true;
				}
				else
				{
					if (!mFaceBkgUri.equals(oldInfo.mBackgroundUri))
						removeCache = true;
				}
				
				String faceTitle = ((WPTextBox)findViewById(R.id.face0TitleText)).getText().toString();

				// The tile row is modified first; then face 0's launch info, color, icon and
				// background are set in memory and persisted by saveCubeLaunchInfo.
				LaunchDb.getInstance(this).modifyTile(tileToEdit, 255, removeCache);
				m.setShortcutLaunchInfo(0, mShortcutIcon, mShortcutIntent, mShortcutTitle, faceTitle);
				m.setFaceColor(0, mExtraColor.isChecked(), mFaceColor);
				m.setFaceIcon(0, mExtraIcon.isChecked(), mFaceIconUri);
				m.setFaceBackground(0, mExtraBackground.isChecked(), mFaceBkgUri);
				Log.i(TAG, "face bkg = "+mFaceBkgUri);
				m.saveCubeLaunchInfo(this);
			}
			// The result is set before finishing so the caller receives the data.
			setResult(RESULT_OK, data);
			finishActivity(897);
			finish();
		}
	}

	/**
	 * Maps the spinner position to a validator; any other position yields null. Called on
	 * ValidatorTask's worker thread.
	 */
	private Mailbox testAccount(int selectedItemPosition)
	{
		Mailbox mailbox = null;

		switch (selectedItemPosition)
		{
		case 0:
			mailbox = validateImap();
			break;
		case 1:
			mailbox = validateGoogle();
			break;
		case 2:
			mailbox = validateYahoo();
			break;
		case 3:
			mailbox = validateExchange();
			break;
		}

		return mailbox;
	}

	/**
	 * Builds an IMAP mailbox from the generic form; a port that does not parse leaves whatever
	 * value the new IMAPMailbox already holds. validate's outcome is stored in mServer.validated,
	 * which onPostExecute checks.
	 */
	private Mailbox validateImap()
	{
		IMAPMailbox mailbox = new IMAPMailbox(this);
		mailbox.mServer.serverName = imapServer.getText().toString();
		try
		{
			mailbox.mServer.serverPort = Integer.parseInt(imapPort.getText().toString());
		}
		catch (Exception err)
		{

		}
		mailbox.mServer.useSSL = useSSL.isChecked();
		mailbox.mServer.imapPath = imapPath.getText().toString();
		mailbox.mServer.userName = imapUser.getText().toString();
		mailbox.mServer.password = imapPassword.getText().toString();
		try
		{
			// Reset to 0 before parsing so that a bad interval ends up as 0, which createTile then
			// rejects.
			mailbox.mServer.pollInterval = 0;
			mailbox.mServer.pollInterval = Integer.parseInt(interval.getText().toString());
		}
		catch (Exception err)
		{

		}
		mailbox.actualMailboxType = MailTileSettings.BoxTypes.IMAP;
		mailbox.mServer.validated = mailbox.validate();

		return mailbox;
	}

	/**
	 * GOOGLE uses a fixed host, port 993 with SSL and INBOX. Only user and password come from the
	 * form, and the interval is fixed at 60000 because its box is hidden for this type.
	 */
	private Mailbox validateGoogle()
	{
		IMAPMailbox mailbox = new IMAPMailbox(this);
		mailbox.mServer.serverName = "imap.googlemail.com";
		mailbox.mServer.serverPort = 993;
		mailbox.mServer.useSSL = true;
		mailbox.mServer.imapPath = "INBOX";
		mailbox.mServer.userName = imapUser.getText().toString();
		mailbox.mServer.password = imapPassword.getText().toString();
		mailbox.mServer.pollInterval = 60000;
		mailbox.actualMailboxType = BoxTypes.GOOGLE;
		mailbox.mServer.validated = mailbox.validate();

		return mailbox;
	}

	/**
	 * Reads the Exchange panel, with port 443 and SSL fixed; the service URL comes from its box,
	 * which the server-name watcher keeps filled in.
	 */
	private Mailbox validateExchange()
	{
		ExchangeMailbox mailbox = new ExchangeMailbox(this);
		mailbox.mServer.serverName = exchangeServer.getText().toString();
		mailbox.mServer.serverPort = 443;
		mailbox.mServer.useSSL = true;
		mailbox.mServer.imapPath = "INBOX";
		mailbox.mServer.userName = exchangeUser.getText().toString();
		mailbox.mServer.password = exchangePassword.getText().toString();
		mailbox.mServer.domain = exchangeDomain.getText().toString();

		try
		{
			mailbox.mServer.pollInterval = 0;
			mailbox.mServer.pollInterval = Integer.parseInt(exchangeInterval.getText().toString());
		}
		catch (Exception err)
		{
		}

		mailbox.mServer.serviceUrl = serviceUrl.getText().toString();
		mailbox.actualMailboxType = BoxTypes.EXCHANGE;
		mailbox.mServer.validated = mailbox.validate();

		return mailbox;
	}

	/**
	 * YAHOO fixes host, port 993, SSL and INBOX, but takes the poll interval from the form, which
	 * stays visible for this type.
	 */
	private Mailbox validateYahoo()
	{
		IMAPMailbox mailbox = new IMAPMailbox(this);
		mailbox.mServer.serverName = "imap-ssl.mail.yahoo.com";
		mailbox.mServer.serverPort = 993;
		mailbox.mServer.useSSL = true;
		mailbox.mServer.imapPath = "INBOX";
		mailbox.mServer.userName = imapUser.getText().toString();
		mailbox.mServer.password = imapPassword.getText().toString();
		try
		{
			mailbox.mServer.pollInterval = 0;
			mailbox.mServer.pollInterval = Integer.parseInt(interval.getText().toString());
		}
		catch (Exception err)
		{

		}
		mailbox.actualMailboxType = MailTileSettings.BoxTypes.YAHOO;
		mailbox.mServer.validated = mailbox.validate();

		return mailbox;
	}

	/**
	 * Opens ApplicationSelector; finishAppPicker handles the selectedItem it returns.
	 */
	private void openAppPicker()
	{
		startActivityForResult(new Intent(this, ApplicationSelector.class), ViewGlobals.REQUEST_PICK_APPLICATION);
	}

	private void openAppPickerOld()
	{
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
		pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.pickTargetApp));

		startActivityForResult(pickIntent, ViewGlobals.REQUEST_PICK_APPLICATION);
	}

	/**
	 * Takes the ComponentName from the selectedItem extra and resolves it through the
	 * application's Model; a component the Model does not know leaves the previous selection.
	 */
	private void finishAppPicker(Intent data) {
		{
			ComponentName component = (ComponentName) data.getExtras().get("selectedItem");
			Model model = ((IResetModel)(getApplication())).getModel();
			AppItem app = model.findAppItem(component);
			if (app != null) {
				selectedAppItem = app;
				updateAppName();
			}
		}
	}
	
	/**
	 * The chosen mailer becomes an ACTION_SEND Intent limited to that package, with no icon. The
	 * title comes from the Model when the app is found; otherwise the current title text is kept.
	 */
	private void finishMailerPicker(Intent data) {
		ComponentName component = (ComponentName) data.getExtras().get("selectedItem");

		if (component != null)
		{
			Model model = ((IResetModel)(getApplication())).getModel();
			AppItem app = model.findAppItem(component);
			if (app != null)
				shortcutTitle.setText(app.title);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setPackage(component.getPackageName());
			i.setType("plain/text");
			mShortcutIcon = null;
			mShortcutTitle = shortcutTitle.getText().toString();
			mShortcutIntent = i;
		}
	}
	
	/**
	 * Shows the app as the mailTileApp string followed by the title in parentheses; a null title
	 * leaves the label as it was.
	 */
	private void updateAppName()
	{
		CharSequence name = selectedAppItem.title;
		if (name != null)
		{
			String base = getResources().getString(R.string.mailTileApp);
			base += " (" + name + ")";
			launchAppTitle.setText(base);
		}
	}

	private void updateShortcutName()
	{
		CharSequence name = null;
		if (null != null)
		{
			String base = getResources().getString(R.string.newMailShortcut);
			base += " (" + name + ")";
			launchAppTitle.setText(base);
		}
	}
	
	/**
	 * True while the title is one of the four defaults, meaning the user has not typed a custom
	 * one; only then does a type change retitle the tile.
	 */
	private boolean isTitleUnchanged()
	{
		String title = tileTitle.getText().toString();
		
		return (gOutlook.equals(title) || gMail.equals(title) ||
				gGMail.equals(title) || gYahoo.equals(title));
	}

	/**
	 * Resolves the edited tile's stored package and class through the Model. The result stays null
	 * if the app is unknown, which later blocks the create button.
	 */
	public void findAppItem()
	{
		if (tileToEdit != null)
		{
			IResetModel app = ((IResetModel)(getApplication()));
			ComponentName cn = new ComponentName(tileToEdit.getPkgName(), tileToEdit.getAppName());
			selectedAppItem = app.getModel().findAppItem(cn);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results go to the parent class untouched. OK results are routed by
		// request code, and codes not handled here also reach the parent.
		if (resultCode != Activity.RESULT_OK)
			super.onActivityResult(requestCode, resultCode, data);
		else {
			switch (requestCode) {
			case REQUEST_PICK_FACE_STOCK_ICON:
			case REQUEST_PICK_FACE_BONUS_ICON:
				setFace0Icon(data);
				break;
			case REQUEST_PICK_FACE_SD_ICON:
				setFace0SdIcon(data);
				break;
			case REQUEST_PICK_FACE_STOCK_BKG:
			case REQUEST_PICK_FACE_BONUS_BKG:
				setFace0Bkg(data);
				break;
			case REQUEST_PICK_FACE_SD_BKG:
				setFace0SdBkg(data);
				break;
			case ViewGlobals.REQUEST_PICK_APPLICATION:
				finishAppPicker(data);
				break;
			// Two-step shortcut flow: the picker returns the chosen create-shortcut activity as an
			// Intent, doShortcutOpts launches it, and its shortcut extras arrive under
			// REQUEST_CREATE_SHORTCUT.
			case REQUEST_PICK_SHORTCUT:
				doShortcutOpts(data);
				break;
			case REQUEST_CREATE_SHORTCUT:
				finishShortcut(data);
				break;
			case ViewGlobals.REQUEST_PICK_MAILER:
				finishMailerPicker(data);
				break;
			case REQUEST_PICK_ACCENT_FOR_FACE0:
				setFace0StockAccent(data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}


	void setFace0Icon(Intent data) {
		mFaceIconUri = data.getExtras().getString("filename");
		updateFaceIconText();
	}
	
	/**
	 * A result without a data URI keeps the previous face icon.
	 */
	void setFace0SdIcon(Intent data) {
		Uri currentUri = data.getData();
		if (currentUri != null) {
			mFaceIconUri = currentUri.toString();
			updateFaceIconText();
		}
	}
	
	void setFace0Bkg(Intent data) {
		mFaceBkgUri = data.getExtras().getString("filename");
	}
	
	void setFace0SdBkg(Intent data) {
		Uri currentUri = data.getData();
		if (currentUri != null) {
			mFaceBkgUri = currentUri.toString();
		}
	}
	
	void updateFaceIconText() {
		if (mFaceIconUri != null) {
			if (mFaceIconUri.startsWith("file://")) {
				Uri u = Uri.parse(mFaceIconUri);
				String segment = u.getLastPathSegment();
				String base = getResources().getString(R.string.tileIcon);
				base += " (" + segment + ")";
				mFaceIconText.setText(base);
			} else {
				Cursor c = managedQuery(Uri.parse(mFaceIconUri),
						new String[] {
										MediaStore.Images.ImageColumns.DATA,
										MediaStore.Images.ImageColumns.DISPLAY_NAME }, null,
						null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						String name = c.getString(1);
						String base = getResources().getString(R.string.tileIcon);
						base += " (" + name + ")";
						mFaceIconText.setText(base);
						// The managedQuery cursor is released from activity management before it
						// is closed.
						stopManagingCursor(c);
						c.close();
					}
				}
			}
		}
	}
	
	/**
	 * WPTheme is global state; the darkness seen on pause is put back on resume, so a theme change
	 * made while this screen was hidden does not carry over here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		themeWasDark = WPTheme.isDark();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		WPTheme.setThemeDark(themeWasDark);
	}
	
	/**
	 * Reads the tile's mailbox store file: a leading version int is skipped over, then the flip
	 * and cube flags are read as ints where 1 means on. Any failure is logged and a new
	 * FlipState's defaults are returned, and the stream is closed in every case.
	 */
	@SuppressWarnings("unused")
	MailTile.FlipState readFlipState(int id)
	{
		MailTile.FlipState state = new MailTile.FlipState();
		
		ObjectInputStream ois = null;
		try
		{
			ois = new ObjectInputStream(openFileInput(MailTile.getMailboxStoreFileName(id)));
			int version = ois.readInt();
			state.mEnableFlip = (ois.readInt()==1);
			state.mEnableCube = (ois.readInt()==1);
		}
		catch (Exception err)
		{
			Log.e(TAG, "Failed to read mailbox store "+MailTile.getMailboxStoreFileName(id), err);
		}
		finally
		{
			if (ois != null)
			{
				try
				{
					ois.close();
				}
				catch (Exception err)
				{
					
				}
			}
		}
		
		return state;
	}
	
	/**
	 * Launches the platform activity picker over apps that handle ACTION_CREATE_SHORTCUT; the pick
	 * comes back as REQUEST_PICK_SHORTCUT. The bundle adds a one-name list and an empty icon list
	 * as picker extras.
	 */
	private void startNormalShortcut() {
		Bundle bundle = new Bundle();
		ArrayList<String> shortcutNames = new ArrayList<String>();
		shortcutNames.add("[shortcut]");
		bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
		ArrayList<ShortcutIconResource> shortcutIcons = new ArrayList<ShortcutIconResource>();
		bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
		
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		pickIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.pickShortcutMenuTitle));
		pickIntent.putExtras(bundle);

		startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);	
	}

	/**
	 * Collects every installed package on a worker thread, then displayResults opens the browser
	 * dialog. mApplications is cleared first on the UI thread and is filled only by the task.
	 */
	private void startAdvancedShortcut() {
		final ProgressDialog prg = ProgressDialog.show(this, getResources().getString(R.string.pleasewait),
				getResources().getString(R.string.loading), true);
		
		mApplications.clear();

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				Intent intent = new Intent(Intent.ACTION_MAIN);

				final PackageManager pmgr = getPackageManager();

				List<PackageInfo> pkgs = getPackageManager().getInstalledPackages(0);
				for (PackageInfo p : pkgs)
				{
					try
					{
						// getInstalledPackages(0) returns no activity lists, so each package is
						// fetched again with GET_ACTIVITIES; a failure leaves that package's
						// activities as they were.
						p.activities = getPackageManager().getPackageInfo(p.packageName, PackageManager.GET_ACTIVITIES).activities;
					}
					catch (Exception err)
					{
					}
				}
				// Sorts by visible label; both labels are loaded again on every comparison.
				Collections.sort(pkgs, new Comparator<PackageInfo>(){
					@Override
					public int compare(PackageInfo lhs, PackageInfo rhs)
					{
						String a1 = lhs.applicationInfo.loadLabel(pmgr).toString();
						String a2 = rhs.applicationInfo.loadLabel(pmgr).toString();
						return a1.compareTo(a2);
					}
				});
				for (PackageInfo p : pkgs)
				{
					// Actions are not built here; onGroupExpand creates them from mInfos on first
					// expand.
					App appz = new App();
					mApplications.add(appz);
					appz.mName = p.applicationInfo.loadLabel(pmgr);
					appz.mAinfo = p.applicationInfo;
					appz.mInfos = p.activities;
					appz.mIconRes = p.applicationInfo.icon;

				}
				Log.i("gllauncer", "LOADER: Located " + pkgs.size() + " apps");
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// Dismiss failures are ignored so that the browser dialog still opens.
				super.onPostExecute(result);
				try { prg.dismiss(); } catch (Exception err) {}
				displayResults();
			}
		};
		
		task.execute((Void)null);	
	}

	/**
	 * Browser dialog: groups are the apps in mApplications and children are their activities.
	 * Picking a child turns it into the shortcut Intent, icon and title.
	 */
	private void displayResults() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		final ExpandableListView view = new ExpandableListView(this);

		b.setView(view);
		b.setTitle(R.string.selectActivity);
		final LayoutInflater inf = getLayoutInflater();
		final PackageManager pmgr = getPackageManager();

		final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter()
		{
			@Override
			public boolean areAllItemsEnabled()
			{
				return true;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition)
			{
				return mApplications.get(groupPosition).mActions.get(childPosition);
			}

			@Override
			public long getChildId(int groupPosition, int childPosition)
			{
				return childPosition;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,	boolean isLastChild, View convertView, ViewGroup parent)
			{
				View v = convertView;

				if (v == null)
					v = inf.inflate(R.layout.treeviewchild, null);

				Action act = (Action) getChild(groupPosition, childPosition);

				TextView tv = (TextView) v.findViewById(R.id.textline1);
				tv.setTypeface(WPFonts.getFontSet().getRegular());
				tv.setText(act.mName);

				return v;
			}

			@Override
			public int getChildrenCount(int groupPosition)
			{
				return mApplications.get(groupPosition).mActions.size();
			}

			// Combined ids pack group and child as 10000 times the group plus the child, so group
			// 3, child 7 gives 30007. They stay distinct while a group has fewer than 10000
			// children.
			@Override
			public long getCombinedChildId(long groupId, long childId)
			{
				return 10000L * groupId + childId;
			}

			@Override
			public long getCombinedGroupId(long groupId)
			{
				return 10000L * groupId;
			}

			@Override
			public Object getGroup(int groupPosition)
			{
				return mApplications.get(groupPosition);
			}

			@Override
			public int getGroupCount()
			{
				return mApplications.size();
			}

			@Override
			public long getGroupId(int groupPosition)
			{
				return groupPosition;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
			{
				View v = convertView;

				if (v == null)
					v = inf.inflate(R.layout.treeviewroot, null);

				App appz = (App) getGroup(groupPosition);
				TextView tv = (TextView) v.findViewById(R.id.textline1);
				tv.setTypeface(WPFonts.getFontSet().getRegular());
				tv.setText(appz.mName);

				// Icons are held through a WeakReference and rebuilt from the app's info whenever
				// the bitmap has been collected.
				if (appz.mIcon.get() == null) {
					Drawable d = appz.mAinfo.loadIcon(pmgr);
					appz.mIcon = new WeakReference<android.graphics.Bitmap>(Utilities.createIconBitmap(d, MailTileSettings.this));
				}

				ImageView iv = (ImageView) v.findViewById(R.id.imview);
				iv.setImageBitmap(appz.mIcon.get());

				return v;
			}

			@Override
			public boolean hasStableIds()
			{
				return true;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition)
			{
				return true;
			}

			@Override
			public boolean isEmpty()
			{
				return false;
			}

			@Override
			public void onGroupCollapsed(int groupPosition)
			{

			}

			@Override
			public void onGroupExpanded(int groupPosition)
			{
			}

			// Observer registration does nothing, so notifyDataSetChanged reaches no observer;
			// onGroupExpand refreshes the list by collapsing and re-expanding the group instead.
			@Override
			public void registerDataSetObserver(DataSetObserver observer)
			{

			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer)
			{

			}
		};

		view.setAdapter(adapter);
		view.setCacheColorHint(0);
		final AlertDialog dlg = b.create();

		view.setOnGroupExpandListener(new OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{
				App appz = (App) adapter.getGroup(groupPosition);

				// Children are built once, on first expand, and only when the package listed
				// activities.
				if (appz.mActions.size() == 0 && appz.mInfos != null)
				{
					for (ActivityInfo a : appz.mInfos)
					{
						Action act = new Action();
						appz.mActions.add(act);

						String cn = a.name;
						act.mClsName = a.name;
						act.mPkgName = a.applicationInfo.packageName;
						act.mIconRes = appz.mIconRes;

						if (cn != null)
						{
							// A child's name is its label plus the class name from the last dot
							// on; for example, class a.b.Main gives "Label (.Main)".
							int pos = cn.lastIndexOf(".");
							act.mName = a.loadLabel(MailTileSettings.this.getPackageManager())
									+ " (" + cn.substring(pos) + ")";
						}
						else
						{
							act.mName = a.loadLabel(MailTileSettings.this.getPackageManager());
						}
					}

					// Because the observer hooks are empty, collapsing and expanding again is what
					// makes the new children appear.
					adapter.notifyDataSetChanged();
					view.collapseGroup(groupPosition);
					view.expandGroup(groupPosition);
				}
			}			
		});
	
		view.setOnChildClickListener(new OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// The title box is set before the Intent is built, so it shows the name even if
				// building fails.
				Action act = (Action) adapter.getChild(groupPosition, childPosition);

				String name = act.mName.toString();
				if (name != null)
					MailTileSettings.this.shortcutTitle.setText(name);

				try
				{
					// The remote package context supplies the icon resource and the class for an
					// explicit launcher Intent started in a new task; on failure the previous
					// shortcut fields stay as they were.
					Context remoteContext = MailTileSettings.this
							.createPackageContext(act.mPkgName, 0);
					ShortcutIconResource iconRes = ShortcutIconResource
							.fromContext(remoteContext, act.mIconRes);

					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.setClassName(remoteContext, act.mClsName == null ? "" : act.mClsName);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					mShortcutIcon = iconRes;
					mShortcutIntent = i;
					mShortcutTitle = name;
				}
				catch (Exception err)
				{
					Log.e("gllauncher", "Failed to create launch data", err);

					WPToast.makeText(MailTileSettings.this, "Failed to create launch data.", Toast.LENGTH_LONG).show();
				}

				// The dialog closes whether or not the launch data was built.
				dlg.dismiss();
				
				return true;
			}
		});

		dlg.show();
	}

	/**
	 * data is the create-shortcut activity the picker chose; launching it produces the actual
	 * shortcut.
	 */
	private void doShortcutOpts(Intent data)
	{
		startActivityForResult(data, REQUEST_CREATE_SHORTCUT);
	}
	
	/**
	 * Reads the standard shortcut extras (icon resource, name and Intent). A missing name keeps
	 * the title text but stores null as mShortcutTitle, and null data leaves every field as it
	 * was.
	 */
	private void finishShortcut(Intent data)
	{
		Intent.ShortcutIconResource iconRes = null;
		String name = null;
		Intent intent = null;
		if (data != null)
		{
			iconRes = (Intent.ShortcutIconResource) data
					.getExtras().get(
							"android.intent.extra.shortcut.ICON_RESOURCE");
			name = data.getExtras().getString(
					"android.intent.extra.shortcut.NAME");
			intent = (Intent) data.getExtras().get("android.intent.extra.shortcut.INTENT");
			
			if (name != null) {
				shortcutTitle.setText(name);
			}
			
			mShortcutIcon = iconRes;
			mShortcutIntent = intent;
			mShortcutTitle = name;
		}
	}

	/**
	 * Same selector as the app picker, but under REQUEST_PICK_MAILER, so the result goes to
	 * finishMailerPicker.
	 */
	void pickMailerApp()
	{
		startActivityForResult(new Intent(this, ApplicationSelector.class), ViewGlobals.REQUEST_PICK_MAILER);
	}
	
	/**
	 * Takes selectedColor from AccentPicker's result and refreshes the preview.
	 */
	void setFace0StockAccent(Intent data) {
		mFaceColor = data.getExtras().getInt("selectedColor");
		mFaceColorImage.setImageBitmap(getColorPreview(mFaceColor));
	}
	
	/**
	 * Listeners that show or hide each face option group. As field initializers they exist before
	 * onCreate runs, but the groups they touch are only assigned in initExtrasPage.
	 */
	private OnCheckedChangeListener mIconListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			mIconGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	};
	
	private OnCheckedChangeListener mBkgListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			mBackgroundGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	};
	
	private OnCheckedChangeListener mColorListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			mColorGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	};
}
