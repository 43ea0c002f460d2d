/*
 * Builds a no-title dialog holding a settings menu of four stacked rows (card turn time, help,
 * about, OK) and lets the user step a card turn time value up or down. The constructor stores the
 * context, the Dimensions sizes and the starting time, then installs the view from getContentView,
 * which clears one shared root LinearLayout and refills it with row layouts that are built once
 * and cached. Tapping one of the first three rows replaces the root's children with a newly built
 * detail view, a separator and the same cached OK row. Touching OK, or pressing Back, refills the
 * root with the four menu rows before the dialog closes, so the next show opens on the menu. The
 * adjusted value stays in cardTurnTime and is read through getCardTurnTime.
 */
package com.bradedex.mcg.game;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mcg.maxime.memorycardgame.R;

/**
 * Row getters build their view trees once and cache them in fields, while detail views and
 * separators are created anew on every request, because one view can sit in only one parent at a
 * time.
 */
public class MenuDialog extends Dialog {

	/**
	 * Used to create every view and to look up every string resource.
	 */
	private Context context;

	/**
	 * Source of every pixel height, width and text size used below, so resizing the dialog means
	 * changing these values rather than this class.
	 */
	private Dimensions dimensions;
	/**
	 * Root content view whose children are swapped between the menu and a detail screen; the click
	 * listeners reach it through MenuDialog.this, which works because the constructor builds it
	 * before any row can be tapped.
	 */
	private LinearLayout dialogLayout;
	/**
	 * This and the other params fields stay null until the matching row getter runs for the first
	 * time; getContentView reads each one just after calling that getter.
	 */
	private LinearLayout.LayoutParams helpLayoutParams;
	private LinearLayout helpLayout;
	private LinearLayout.LayoutParams aboutLayoutParams;
	private LinearLayout okLayout;
	private LinearLayout.LayoutParams cardTurnTimeLayoutParams;
	private LinearLayout cardTurnTimeLayout;
	private LinearLayout aboutLayout;
	private LinearLayout.LayoutParams okLayoutParams;

	/**
	 * Value changed in steps of 0.5 by the plus and minus views and shown followed by the
	 * Menu_Dialog_Card_Timer_Secs string.
	 */
	private float cardTurnTime;

	public MenuDialog(Context context, Dimensions dimensions,
			float cardTurnTime) {
		super(context);
		this.context = context;
		this.dimensions = dimensions;
		this.cardTurnTime = cardTurnTime;

		// Touches outside the window do not close the dialog, so the OK row or Back is what closes
		// it, and each resets the content.
		setCanceledOnTouchOutside(false);
		// Android requires window features to be requested before content is set, so this call has
		// to stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getContentView());
	}

	/**
	 * Only the field changes; a time view already on screen keeps its old text until the detail
	 * screen is opened again and rebuilt from this value.
	 */
	public void setCardTurnTime(float cardTurnTime) {
		this.cardTurnTime = cardTurnTime;
	}

	public float getCardTurnTime() {
		return this.cardTurnTime;
	}

	/**
	 * Creates the root on first use, then always empties it and adds the four cached rows, so it
	 * serves both for the first build and for returning from a detail screen.
	 */
	private LinearLayout getContentView() {
		if (dialogLayout == null) {
			dialogLayout = new LinearLayout(context);
			dialogLayout.setBackgroundColor(Color.parseColor("#4895D4"));
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
		}
		// The cached rows may still be attached from an earlier call, and Android refuses to add a
		// view that already has a parent, so clearing first is what makes the re-adds below legal.
		dialogLayout.removeAllViews();
		// Java evaluates arguments left to right, so getCardTurnTimeLayout runs and sets
		// cardTurnTimeLayoutParams before the field is read; swapping the arguments would pass
		// null on the first call.
		dialogLayout.addView(getCardTurnTimeLayout(),
				this.cardTurnTimeLayoutParams);
		dialogLayout.addView(getHelpLayout(), this.helpLayoutParams);
		dialogLayout.addView(getAboutLayout(), this.aboutLayoutParams);
		dialogLayout.addView(getOkLayout(), this.okLayoutParams);
		return dialogLayout;
	}

	// Create an horizontal separator layout
	private LinearLayout createSeparator() {
		// A fresh view is needed for every use, since each separator goes into its own spot in a
		// parent; its look comes only from the black background and the height in
		// createSeparatorParams.
		LinearLayout separator = new LinearLayout(context);
		separator.setOrientation(LinearLayout.HORIZONTAL);
		separator.setBackgroundColor(Color.BLACK);
		return separator;
	}

	// Create default separator layout params
	private LinearLayout.LayoutParams createSeparatorParams() {
		// Full width with the height from Dimensions, so a separator is a thin black bar across
		// the dialog.
		return new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				this.dimensions.getDialogSeparatorHeight());
	}

	/**
	 * On first call builds a vertical row of a caption and a separator and records the row's
	 * params; later calls return the same cached row.
	 */
	private LinearLayout getCardTurnTimeLayout() {
		if (cardTurnTimeLayout == null) {
			this.cardTurnTimeLayout = new LinearLayout(this.context);
			this.cardTurnTimeLayout.setOrientation(LinearLayout.VERTICAL);
			this.cardTurnTimeLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					this.dimensions.getDialogOptionHeight());
			TextView cardTurnTimeText = new TextView(this.context);
			cardTurnTimeText.setText(this.context.getResources().getString(
					R.string.Menu_Card_Turn_Time));
			cardTurnTimeText.setTextSize(this.dimensions
					.getDialogBigTextSize());
			cardTurnTimeText.setGravity(Gravity.CENTER);
			// The caption is the option height minus the separator height, so caption plus
			// separator fill the row exactly; with an option height of 100 and a separator of 4,
			// the caption gets 96.
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					this.dimensions.getDialogOptionHeight()
							- this.dimensions.getDialogSeparatorHeight());
			cardTurnTimeText.setLayoutParams(textLayoutParams);
			// Opens the time editor: the root is emptied and refilled with a new editor, a
			// separator and the cached OK row, which closes the dialog from this screen too.
			cardTurnTimeText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MenuDialog.this.dialogLayout.removeAllViews();
					MenuDialog.this.dialogLayout
							.addView(getCardTurnTimeOpenLayout());
					MenuDialog.this.dialogLayout.addView(createSeparator(),
							createSeparatorParams());
					// No params are passed, so the OK row keeps the okLayoutParams it was given
					// when getContentView first added it.
					MenuDialog.this.dialogLayout.addView(getOkLayout());
				}
			});
			this.cardTurnTimeLayout.addView(cardTurnTimeText);
			this.cardTurnTimeLayout.addView(createSeparator(),
					createSeparatorParams());
		}
		return this.cardTurnTimeLayout;
	}

	// Get the help layout
	private LinearLayout getHelpLayout() {
		if (helpLayout == null) {
			this.helpLayout = new LinearLayout(this.context);
			this.helpLayout.setOrientation(LinearLayout.VERTICAL);
			this.helpLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					this.dimensions.getDialogOptionHeight());
			TextView helpText = new TextView(this.context);
			helpText.setText(this.context.getString(R.string.Menu_Help));
			helpText.setTextSize(this.dimensions.getDialogBigTextSize());
			helpText.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					this.dimensions.getDialogOptionHeight()
							- this.dimensions.getDialogSeparatorHeight());
			helpText.setLayoutParams(textLayoutParams);
			helpText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MenuDialog.this.dialogLayout.removeAllViews();
					MenuDialog.this.dialogLayout.addView(getHelpOpenLayout());
					MenuDialog.this.dialogLayout.addView(createSeparator(),
							createSeparatorParams());
					MenuDialog.this.dialogLayout.addView(getOkLayout());
				}
			});
			this.helpLayout.addView(helpText);
			this.helpLayout.addView(createSeparator(), createSeparatorParams());
		}
		return this.helpLayout;
	}

	// Get the about layout
	private LinearLayout getAboutLayout() {
		if (aboutLayout == null) {
			this.aboutLayout = new LinearLayout(this.context);
			this.aboutLayout.setOrientation(LinearLayout.VERTICAL);
			this.aboutLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					this.dimensions.getDialogOptionHeight());
			TextView aboutText = new TextView(this.context);
			aboutText.setText(this.context.getString(R.string.Menu_About));
			aboutText.setTextSize(this.dimensions.getDialogBigTextSize());
			aboutText.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					this.dimensions.getDialogOptionHeight()
							- this.dimensions.getDialogSeparatorHeight());
			aboutText.setLayoutParams(textLayoutParams);
			aboutText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MenuDialog.this.dialogLayout.removeAllViews();
					MenuDialog.this.dialogLayout.addView(getAboutOpenLayout());
					MenuDialog.this.dialogLayout.addView(createSeparator(),
							createSeparatorParams());
					MenuDialog.this.dialogLayout.addView(getOkLayout());
				}
			});
			this.aboutLayout.addView(aboutText);
			this.aboutLayout.addView(createSeparator(), createSeparatorParams());
		}
		return this.aboutLayout;
	}

	// Get the ok layout
	private LinearLayout getOkLayout() {
		if (okLayout == null) {
			this.okLayout = new LinearLayout(this.context);
			this.okLayout.setOrientation(LinearLayout.HORIZONTAL);
			this.okLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					this.dimensions.getDialogOptionHeight());
			this.okLayout.setBackgroundColor(Color.parseColor("#486ED4"));
			TextView okText = new TextView(this.context);
			okText.setText(this.context.getString(R.string.Confirm_OK));
			okText.setTextSize(this.dimensions.getDialogBigTextSize());
			// Width is the full screen width so the whole bar under the text responds to touch.
			okText.setWidth(this.dimensions.getScreenWidth());
			okText.setHeight(this.dimensions.getDialogOptionHeight());
			okText.setGravity(Gravity.CENTER);
			// Acts on the first touch event it receives rather than on a completed click,
			// restoring the menu rows and dismissing the dialog.
			okText.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Puts the four menu rows back before dismissing, so a detail screen is not
					// what appears when the dialog is shown again.
					getContentView();
					MenuDialog.this.dismiss();
					// Returning false leaves the event unconsumed for other handling.
					return false;
				}
			});
			this.okLayout.addView(okText);
		}
		return this.okLayout;
	}

	// Get card turn time open layout
	private LinearLayout getCardTurnTimeOpenLayout() {
		LinearLayout layout = new LinearLayout(this.context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView plus = new TextView(this.context);
		// Final so the anonymous touch listeners below can capture it and update the shown value.
		final TextView time = new TextView(this.context);
		TextView minus = new TextView(this.context);

		plus.setText("+");
		plus.setTextSize(this.dimensions.getDialogBigTextSize());
		plus.setWidth(this.dimensions.getScreenWidth());
		plus.setHeight(this.dimensions.getDialogOptionHeight());
		plus.setGravity(Gravity.CENTER);
		plus.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Steps up only while the value is below 5: from 4.5 it becomes 5.0 and further
				// presses do nothing, so a value starting on the 0.5 grid between 1 and 5 never
				// passes 5.
				if (MenuDialog.this.cardTurnTime < 5) {
					// 0.500 is a double literal; the compound assignment converts the sum back to
					// float, and float text prints as for example "5.0".
					MenuDialog.this.cardTurnTime += 0.500;
					time.setText(cardTurnTime
							+ " "
							+ context
							.getString(R.string.Menu_Dialog_Card_Timer_Secs));
				}
				return false;
			}
		});

		// Initial text, such as "2.0" followed by a space and the seconds string for a value of 2.
		time.setText(this.cardTurnTime + " "
				+ this.context.getString(R.string.Menu_Dialog_Card_Timer_Secs));
		time.setTextSize(this.dimensions.getDialogBigTextSize());
		time.setWidth(this.dimensions.getScreenWidth());
		time.setHeight(this.dimensions.getDialogOptionHeight());
		time.setGravity(Gravity.CENTER);

		minus.setText("-");
		minus.setTextSize(this.dimensions.getDialogBigTextSize());
		minus.setWidth(this.dimensions.getScreenWidth());
		minus.setHeight(this.dimensions.getDialogOptionHeight());
		minus.setGravity(Gravity.CENTER);
		minus.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Steps down only while the value is above 1: from 1.5 it becomes 1.0 and is then
				// held there.
				if (MenuDialog.this.cardTurnTime > 1) {
					MenuDialog.this.cardTurnTime -= 0.500;
					time.setText(cardTurnTime
							+ " "
							+ context
							.getString(R.string.Menu_Dialog_Card_Timer_Secs));
				}
				return false;
			}
		});

		// Plus, time and minus each take a full-width row of option height, with separators
		// between them in the order plus, time, minus.
		LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				this.dimensions.getDialogOptionHeight());
		layout.addView(plus, lP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(time, lP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(minus, lP);
		return layout;
	}

	// Get the about open layout
	private LinearLayout getAboutOpenLayout() {
		LinearLayout layout = new LinearLayout(this.context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView appName = new TextView(this.context);
		TextView imagesLink = new TextView(this.context);
		TextView author = new TextView(this.context);

		// setText with a resource id resolves the string through the view's own resources.
		appName.setText(R.string.app_name);
		appName.setTextSize(this.dimensions.getDialogSmallTextSize());
		appName.setWidth(this.dimensions.getScreenWidth());
		appName.setHeight(this.dimensions.getDialogOptionHeight());
		appName.setGravity(Gravity.START);

		// Joins the credits string, an HTML anchor and the license string into one HTML text that
		// Html.fromHtml turns into styled text with a link span.
		imagesLink
				.setText(Html
						.fromHtml(this.context
								.getString(R.string.Menu_Dialog_Img_Credits)
								+ " <a href=\"http://www.cartoon-artist.example\">Sam Sketcher</a> "
								+ this.context
										.getString(R.string.Menu_Dialog_Img_Credits_License)));
		// Without LinkMovementMethod the link span would be drawn but would not respond to taps.
		imagesLink.setMovementMethod(LinkMovementMethod.getInstance());
		imagesLink.setTextSize(this.dimensions.getDialogSmallTextSize());
		imagesLink.setWidth(this.dimensions.getScreenWidth());
		imagesLink.setHeight(this.dimensions.getDialogOptionHeight());
		imagesLink.setGravity(Gravity.START);

		author.setText(R.string.Menu_Dialog_App_By);
		author.setTextSize(this.dimensions.getDialogSmallTextSize());
		author.setWidth(this.dimensions.getScreenWidth());
		author.setHeight(this.dimensions.getDialogOptionHeight());
		author.setGravity(Gravity.START);

		LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				this.dimensions.getDialogOptionHeight());
		layout.addView(appName, lP);
		layout.addView(imagesLink, lP);
		layout.addView(author, lP);

		return layout;
	}

	/**
	 * Get the help open layout
	 * 
	 * @return The layout
	 */
	private LinearLayout getHelpOpenLayout() {
		// Create the layout
		LinearLayout layout = new LinearLayout(this.context);
		// Every Img view below is a TextView with no text whose picture is its background
		// drawable, so its size comes from the params it is added with, not from content.
		layout.setOrientation(LinearLayout.VERTICAL);

		// Create views
		TextView humanVsDeviceImg = new TextView(this.context);
		TextView humanVsDeviceText = new TextView(this.context);
		TextView humanVsDeviceEasyImg = new TextView(this.context);
		TextView humanVsDeviceEasyText = new TextView(this.context);
		TextView humanVsDeviceNormalImg = new TextView(this.context);
		TextView humanVsDeviceNormalText = new TextView(this.context);
		TextView humanVsDeviceHardImg = new TextView(this.context);
		TextView humanVsDeviceHardText = new TextView(this.context);

		// Bluetooth connect and game
		TextView humanVsBluetoothImg = new TextView(this.context);
		TextView humanVsBluetoothText = new TextView(this.context);
		TextView humanVsBluetoothConnectImg = new TextView(this.context);
		TextView humanVsBluetoothConnectText = new TextView(this.context);

		// WifiP2p connect and game
		TextView humanVsWifiP2pImg = new TextView(this.context);
		TextView humanVsWifiP2pText = new TextView(this.context);
		TextView humanVsWifiP2pConnectImg = new TextView(this.context);
		TextView humanVsWifiP2pConnectText = new TextView(this.context);

		// Network Disconnect
		TextView networkDisconnectImg = new TextView(this.context);
		TextView networkDisconnectText = new TextView(this.context);

		// Local game and in-game icons, configured the same way as the groups above: drawable
		// background for each Img, captioned small text for each Text.
		TextView humanVsHumanImg = new TextView(this.context);
		TextView humanVsHumanText = new TextView(this.context);
		TextView cardNbPickerImg = new TextView(this.context);
		TextView cardNbPickerText = new TextView(this.context);
		TextView cardViewerImg = new TextView(this.context);
		TextView cardViewerText = new TextView(this.context);
		TextView playImg = new TextView(this.context);
		TextView playText = new TextView(this.context);
		TextView settingsImg = new TextView(this.context);
		TextView settingsText = new TextView(this.context);
		TextView user1Img = new TextView(this.context);
		TextView user1Text = new TextView(this.context);
		TextView user2Img = new TextView(this.context);
		TextView user2Text = new TextView(this.context);
		TextView cardImg = new TextView(this.context);
		TextView cardText = new TextView(this.context);
		TextView homeImg = new TextView(this.context);
		TextView homeText = new TextView(this.context);
		TextView againImg = new TextView(this.context);
		TextView againText = new TextView(this.context);

		// Set views content
		humanVsDeviceImg.setBackgroundResource(R.drawable.vs_device);
		// Picture views are centred and captions start-aligned, a pattern each pair below repeats.
		humanVsDeviceImg.setGravity(Gravity.CENTER);
		humanVsDeviceText.setText(this.context
				.getString(R.string.Menu_Dialog_Play_VS_Device));
		humanVsDeviceText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		humanVsDeviceText.setGravity(Gravity.START);
		humanVsDeviceEasyImg.setBackgroundResource(R.drawable.easy);
		humanVsDeviceEasyImg.setGravity(Gravity.CENTER);
		humanVsDeviceEasyText
				.setText(this.context
						.getString(R.string.Menu_Dialog_Play_VS_Device_Easy));
		humanVsDeviceEasyText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		humanVsDeviceEasyText.setGravity(Gravity.START);
		humanVsDeviceNormalImg.setBackgroundResource(R.drawable.medium);
		humanVsDeviceNormalImg.setGravity(Gravity.CENTER);
		humanVsDeviceNormalText
				.setText(this.context
						.getString(R.string.Menu_Dialog_Play_VS_Device_Medium));
		humanVsDeviceNormalText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		humanVsDeviceNormalText.setGravity(Gravity.START);
		humanVsDeviceHardImg.setBackgroundResource(R.drawable.hard);
		humanVsDeviceHardImg.setGravity(Gravity.CENTER);
		humanVsDeviceHardText
				.setText(this.context
						.getString(R.string.Menu_Dialog_Play_VS_Device_Hard));
		humanVsDeviceHardText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		humanVsDeviceHardText.setGravity(Gravity.START);

		// Bluetooth connect and game
		humanVsBluetoothImg.setBackgroundResource(R.drawable.vs_human_bluetooth);
		humanVsBluetoothImg.setGravity(Gravity.CENTER);
		humanVsBluetoothText
				.setText(this.context
						.getString(R.string.Menu_Dialog_Play_Bluetooth));
		humanVsBluetoothText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		humanVsBluetoothText.setGravity(Gravity.START);
		humanVsBluetoothConnectImg.setBackgroundResource(R.drawable.bluetooth_connect);
		humanVsBluetoothConnectImg.setGravity(Gravity.CENTER);
		humanVsBluetoothConnectText
				.setText(this.context
						.getString(R.string.Menu_Dialog_Play_Bluetooth_Pairing));
		humanVsBluetoothConnectText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		humanVsBluetoothConnectText.setGravity(Gravity.START);

		// WifiP2p connect and game
		humanVsWifiP2pImg.setBackgroundResource(R.drawable.vs_human_wifip2p);
		humanVsWifiP2pImg.setGravity(Gravity.CENTER);
		humanVsWifiP2pText
				.setText(this.context
						.getString(R.string.Menu_Dialog_Play_WifiP2p));
		humanVsWifiP2pText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		humanVsWifiP2pText.setGravity(Gravity.START);
		humanVsWifiP2pConnectImg.setBackgroundResource(R.drawable.wifip2p_connect);
		humanVsWifiP2pConnectImg.setGravity(Gravity.CENTER);
		humanVsWifiP2pConnectText
				.setText(this.context
						.getString(R.string.Menu_Dialog_Play_WifiP2p_Pairing));
		humanVsWifiP2pConnectText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		humanVsWifiP2pConnectText.setGravity(Gravity.START);

		// Network Disconnect
		networkDisconnectImg.setBackgroundResource(R.drawable.network_disconnect);
		networkDisconnectImg.setGravity(Gravity.CENTER);
		networkDisconnectText
				.setText(this.context
						.getString(R.string.Menu_Dialog_Play_Network_Disconnect));
		networkDisconnectText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		networkDisconnectText.setGravity(Gravity.START);

		humanVsHumanImg.setBackgroundResource(R.drawable.vs_human);
		humanVsHumanImg.setGravity(Gravity.CENTER);
		humanVsHumanText
				.setText(this.context.getString(R.string.Menu_Dialog_Play_On_Device));
		humanVsHumanText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		humanVsHumanText.setGravity(Gravity.START);
		cardNbPickerImg.setBackgroundResource(R.drawable.card_nb_selector_nb);
		cardNbPickerImg.setGravity(Gravity.CENTER);
		cardNbPickerText
				.setText(this.context
						.getString(R.string.Menu_Dialog_Card_Nb_Picker));
		cardNbPickerText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		cardNbPickerText.setGravity(Gravity.START);
		cardViewerImg.setBackgroundResource(R.drawable.card_browser);
		cardViewerImg.setGravity(Gravity.CENTER);
		cardViewerText.setText(this.context
				.getString(R.string.Menu_Dialog_Card_Browser));
		cardViewerText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		cardViewerText.setGravity(Gravity.START);
		playImg.setBackgroundResource(R.drawable.play);
		playImg.setGravity(Gravity.CENTER);
		playText.setText(this.context.getString(R.string.Menu_Dialog_Play));
		playText.setTextSize(this.dimensions.getDialogSmallTextSize());
		playText.setGravity(Gravity.START);
		settingsImg.setBackgroundResource(R.drawable.settings);
		settingsImg.setGravity(Gravity.CENTER);
		settingsText.setText(this.context
				.getString(R.string.Menu_Dialog_Settings));
		settingsText.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		settingsText.setGravity(Gravity.START);
		user1Img.setBackgroundResource(R.drawable.user1);
		user1Img.setGravity(Gravity.CENTER);
		user1Text.setText(this.context
				.getString(R.string.Menu_Dialog_Player_One_Icon));
		user1Text.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		user1Text.setGravity(Gravity.START);
		user2Img.setBackgroundResource(R.drawable.user2);
		user2Img.setGravity(Gravity.CENTER);
		user2Text.setText(this.context
				.getString(R.string.Menu_Dialog_Player_Two_Icon));
		user2Text.setTextSize(this.dimensions
				.getDialogSmallTextSize());
		user2Text.setGravity(Gravity.START);
		cardImg.setBackgroundResource(R.drawable.back);
		cardImg.setGravity(Gravity.CENTER);
		cardText.setText(this.context.getString(R.string.Menu_Dialog_Play_Card));
		cardText.setTextSize(this.dimensions.getDialogSmallTextSize());
		cardText.setGravity(Gravity.START);
		homeImg.setBackgroundResource(R.drawable.home);
		homeImg.setGravity(Gravity.CENTER);
		homeText.setText(this.context.getString(R.string.Menu_Dialog_Home));
		homeText.setTextSize(this.dimensions.getDialogSmallTextSize());
		homeText.setGravity(Gravity.START);
		againImg.setBackgroundResource(R.drawable.restart);
		againImg.setGravity(Gravity.CENTER);
		againText.setText(this.context.getString(R.string.Menu_Dialog_Restart));
		againText.setTextSize(this.dimensions.getDialogSmallTextSize());
		againText.setGravity(Gravity.START);

		// Create Layout params for images and text
		LinearLayout.LayoutParams imgSquareLP = new LinearLayout.LayoutParams(
				this.dimensions.getMenuDialogHelpImageWidth(),
				this.dimensions.getMenuDialogHelpImageWidth());
		// Same width as the square params but its own height from Dimensions, used for the
		// difficulty, connect and disconnect pictures.
		LinearLayout.LayoutParams imgRectLP = new LinearLayout.LayoutParams(
				this.dimensions.getMenuDialogHelpImageWidth(),
				this.dimensions.getMenuDialogHelpImageHeight());
		// Captions take only the size their text needs, so long help texts wrap and grow the inner
		// layout, which the scroll view then scrolls.
		LinearLayout.LayoutParams txtLP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Add views
		layout.addView(humanVsDeviceImg, imgSquareLP);
		layout.addView(humanVsDeviceText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(humanVsDeviceEasyImg, imgRectLP);
		layout.addView(humanVsDeviceEasyText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(humanVsDeviceNormalImg, imgRectLP);
		layout.addView(humanVsDeviceNormalText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(humanVsDeviceHardImg, imgRectLP);
		layout.addView(humanVsDeviceHardText, txtLP);

		// Bluetooth connect and game
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(humanVsBluetoothImg, imgSquareLP);
		layout.addView(humanVsBluetoothText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(humanVsBluetoothConnectImg, imgRectLP);
		layout.addView(humanVsBluetoothConnectText, txtLP);

		// WifiP2p connect and game
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(humanVsWifiP2pImg, imgSquareLP);
		layout.addView(humanVsWifiP2pText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(humanVsWifiP2pConnectImg, imgRectLP);
		layout.addView(humanVsWifiP2pConnectText, txtLP);
		
		// Network Disconnect
		layout.addView(createSeparator(), createSeparatorParams());
		// Network disconnect is drawn with the rectangular size, unlike the other group headers
		// that use the square one.
		layout.addView(networkDisconnectImg, imgRectLP);
		layout.addView(networkDisconnectText, txtLP);
		
		// Local Game
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(humanVsHumanImg, imgSquareLP);
		layout.addView(humanVsHumanText, txtLP);
		
		// Each remaining icon is added as picture, caption and a separator before the next pair,
		// with the restart pair closing the list.
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(cardNbPickerImg, imgSquareLP);
		layout.addView(cardNbPickerText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(cardViewerImg, imgSquareLP);
		layout.addView(cardViewerText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(playImg, imgSquareLP);
		layout.addView(playText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(settingsImg, imgSquareLP);
		layout.addView(settingsText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(user1Img, imgSquareLP);
		layout.addView(user1Text, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(user2Img, imgSquareLP);
		layout.addView(user2Text, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(cardImg, imgSquareLP);
		layout.addView(cardText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(homeImg, imgSquareLP);
		layout.addView(homeText, txtLP);
		layout.addView(createSeparator(), createSeparatorParams());
		layout.addView(againImg, imgSquareLP);
		layout.addView(againText, txtLP);

		// Create the returned layout
		LinearLayout returnedLayout = new LinearLayout(this.context);
		// Wrapper returned to the click handler, which then adds a separator and the OK row below
		// it.
		returnedLayout.setOrientation(LinearLayout.VERTICAL);

		// Put the created layout in a scroll view
		LinearLayout.LayoutParams scrollLP = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				this.dimensions.getDialogScrollViewHeight());
		// A ScrollView takes a single direct child, which is why all help views were first
		// gathered into one vertical layout.
		ScrollView scrollView = new ScrollView(this.context);
		scrollView.addView(layout);

		// Add this view to the returning layout
		returnedLayout.addView(scrollView, scrollLP);

		return returnedLayout;
	}

	/**
	 * Back closes the dialog too, so it restores the four-row menu first, as the OK row does.
	 */
	@Override
	public void onBackPressed() {
		// Refilling happens before super.onBackPressed, which cancels and so closes the dialog
		// when it is cancelable, as dialogs are by default.
		getContentView();
		super.onBackPressed();
	}
}
