/*
 * Shows a dialog that lists Bluetooth devices and starts a ConnectThread to whichever device the
 * user taps. The list starts with the bonded devices. The Paired option refills it, and the Scan
 * option clears it so hostDialogHandler can add each device as SCAN_DEVICE_FOUND messages arrive.
 * That handler only gets messages after initDialog adds it to the receiver's handler list.
 * deviceArrayAdapter shows names and deviceMap maps each name back to its device, so the two are
 * always cleared and filled together. closeDialog removes the handler, stops discovery and
 * dismisses the dialog; it runs on Cancel, DEVICE_CONNECTED and BT_OFF.
 */
package com.bradedex.mcg.bluetooth.utils;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.mcg.game.Dimensions;
import com.mcg.maxime.memorycardgame.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class create a Dialog to choose the host for the connection.
 */
public class BluetoothHostConnectDialog extends Dialog
{
	private Context context;
	private BluetoothBroadcastReceiver receiver;
	private Dimensions dimensions;
	private BluetoothAdapter bluetoothAdapter;
	private ArrayAdapter<String> deviceArrayAdapter;
	/**
	 * Keyed by device name: if two devices share a name, the later put replaces the earlier one,
	 * while the adapter still shows the name twice, so both rows resolve to the later device.
	 */
	private Map<String, BluetoothDevice> deviceMap;
	/**
	 * Holds the current connection attempt; each tap cancels and replaces it, and Cancel closes
	 * it.
	 */
	private ConnectThread connectThread;

	public BluetoothHostConnectDialog(Context context, Dimensions dimensions, BluetoothBroadcastReceiver receiver,
			BluetoothAdapter bluetoothAdapter)
	{
		super(context);
		this.context = context;
		this.dimensions = dimensions;
		this.receiver = receiver;
		this.bluetoothAdapter = bluetoothAdapter;

		// Together with the empty onBackPressed, this leaves Cancel, a connection or Bluetooth
		// turning off as the ways out shown here, all of which go through closeDialog.
		this.setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout devicesLayout = new LinearLayout(context);
		devicesLayout.setOrientation(LinearLayout.VERTICAL);
		devicesLayout.setBackgroundColor(Color.parseColor("#4895D4"));

		LayoutParams listLayoutParams = new LinearLayout.LayoutParams(dimensions.getDialogOptionWidth(),
				dimensions.getDialogScrollViewHeight());
		LayoutParams optionLayoutParams = new LinearLayout.LayoutParams(dimensions.getDialogOptionWidth(),
				dimensions.getDialogOptionHeight());

		// Views stack top to bottom as device list, Paired, Scan, Cancel, with a black strip
		// between each pair.
		devicesLayout.addView(getDevicesListDisplay(), listLayoutParams);
		devicesLayout.addView(createSeparator(), createSeparatorParams());
		devicesLayout.addView(getPairedList(), optionLayoutParams);
		devicesLayout.addView(createSeparator(), createSeparatorParams());
		devicesLayout.addView(getScanList(), optionLayoutParams);
		devicesLayout.addView(createSeparator(), createSeparatorParams());
		devicesLayout.addView(getCancelOption(), optionLayoutParams);

		setContentView(devicesLayout);

		Log.i("DEBUG", "@BluetoothHostConnectDialog->BluetoothHostConnectDialog(): BluetoothHostConnectDialog created.");
	}

	/**
	 * The strip has no content, so its height comes only from createSeparatorParams.
	 */
	private LinearLayout createSeparator()
	{
		LinearLayout separatorLayout = new LinearLayout(context);
		separatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		separatorLayout.setBackgroundColor(Color.BLACK);

		return separatorLayout;
	}

	protected LayoutParams createSeparatorParams()
	{
		return new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				dimensions.getDialogSeparatorHeight());

	}

	private LinearLayout getDevicesListDisplay()
	{
		ListView deviceListView = new ListView(context);
		// The map and adapter are created here, before setListPairedDevices on the next steps
		// clears and fills them; the constructor calls this method first for that reason.
		deviceMap = new HashMap<String, BluetoothDevice>();
		deviceArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		deviceListView.setAdapter(deviceArrayAdapter);

		setListPairedDevices();

		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Discovery slows a connection attempt, so it is stopped here; ConnectThread.run
				// stops it again on its own thread.
				bluetoothAdapter.cancelDiscovery();

				String deviceName = (String) adapterView.getItemAtPosition(position);

				// Closing the previous socket makes its pending connect fail, so that thread
				// returns without sending any message to BluetoothHandler.
				if (connectThread != null)
				{
					connectThread.cancel();
					connectThread = null;
				}

				// The tapped row's name is looked up in deviceMap, so for a duplicated name this
				// connects to the device stored last.
				connectThread = new ConnectThread(deviceMap.get(deviceName), bluetoothAdapter);
				connectThread.start();

				Log.i("DEBUG", "@BluetoothHostConnectDialog->getDevicesListDisplay(): Device " + deviceName + " ("
						+ deviceMap.get(deviceName).getAddress() + ") was clicked.");
			}
		});

		LinearLayout scrollLayout = new LinearLayout(context);
		scrollLayout.setOrientation(LinearLayout.VERTICAL);

		// The ListView gets the same width and height as the wrapper the constructor sizes with
		// listLayoutParams.
		LayoutParams listLayoutParams = new LinearLayout.LayoutParams(dimensions.getDialogOptionWidth(),
				dimensions.getDialogScrollViewHeight());

		scrollLayout.addView(deviceListView, listLayoutParams);

		return scrollLayout;
	}

	private LinearLayout getScanList()
	{
		LinearLayout scanList = new LinearLayout(context);
		scanList.setOrientation(LinearLayout.VERTICAL);

		TextView scanTextView = new TextView(context);
		scanTextView.setText(context.getString(R.string.Network_Dialog_Scan));
		scanTextView.setTextSize(dimensions.getDialogBigTextSize());
		scanTextView.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, dimensions.getDialogOptionHeight());
		scanTextView.setLayoutParams(layoutParameters);

		scanTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This only clears the list and starts discovery; found devices are added later in
				// hostDialogHandler.
				setListScanDevices();

				Log.i("DEBUG", "@BluetoothHostConnectDialog->getScanList(): Scan option was clicked.");
			}
		});

		scanList.addView(scanTextView);

		return scanList;
	}

	private LinearLayout getPairedList()
	{
		LinearLayout pairedList = new LinearLayout(context);
		pairedList.setOrientation(LinearLayout.VERTICAL);

		TextView pairedTextView = new TextView(context);
		pairedTextView.setText(context.getString(R.string.Network_Dialog_Paired));
		pairedTextView.setTextSize(dimensions.getDialogBigTextSize());
		pairedTextView.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, dimensions.getDialogOptionHeight());
		pairedTextView.setLayoutParams(layoutParameters);

		pairedTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setListPairedDevices();

				Log.i("DEBUG", "@BluetoothHostConnectDialog->getPairedList(): Paired option was clicked.");
			}
		});
		pairedList.addView(pairedTextView);

		return pairedList;
	}

	private LinearLayout getCancelOption()
	{
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setBackgroundColor(Color.parseColor("#486ED4"));

		TextView cancelTextView = new TextView(context);
		cancelTextView.setText(context.getString(R.string.Network_Dialog_Cancel));
		cancelTextView.setTextSize(dimensions.getDialogBigTextSize());
		cancelTextView.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, dimensions.getDialogOptionHeight());
		cancelTextView.setLayoutParams(layoutParameters);

		cancelTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Toast.makeText(context, context.getString(R.string.Toast_Bluetooth_Connection_Canceled),
						Toast.LENGTH_SHORT).show();
				// The dialog closes first, which removes the handler and stops discovery, and then
				// any attempt in progress is closed.
				closeDialog();

				if (connectThread != null)
				{
					connectThread.cancel();
					connectThread = null;
				}

				Log.i("DEBUG", "@BluetoothHostConnectDialog->getCancelOption(): Cancel option was clicked.");
			}
		});
		buttonLayout.addView(cancelTextView);

		return buttonLayout;
	}

	/**
	 * This private handler is used to add a handler to the
	 * bluetoothBroadcastReceiver handlers list.
	 */
	private Handler hostDialogHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			// Any message code other than the three cases falls to default and is ignored.
			switch (msg.what)
			{

			// A device was found by the discovery
			case BluetoothConstants.SCAN_DEVICE_FOUND:
			{
				// For SCAN_DEVICE_FOUND, msg.obj is cast to the device that was found.
				BluetoothDevice discoveredDevice = (BluetoothDevice) msg.obj;

				// A device reported twice is listed twice but stored once in deviceMap under its
				// name.
				deviceArrayAdapter.add(discoveredDevice.getName());
				deviceArrayAdapter.notifyDataSetChanged();

				deviceMap.put(discoveredDevice.getName(), discoveredDevice);

				Log.i("DEBUG", "@BluetoothHostConnectDialog->handleMessage(): Scan found device " + discoveredDevice.getName()
						+ " (" + discoveredDevice.getAddress() + ").");

				break;
			}

			// The connection was established
			case BluetoothConstants.DEVICE_CONNECTED:
			{
				// The connected socket itself goes from ConnectThread to BluetoothHandler; here
				// the dialog only closes.
				closeDialog();

				Log.i("DEBUG", "@BluetoothHostConnectDialog->handleMessage(): Dismissed because connection was established.");

				break;
			}

			// Bluetooth was turned off
			case BluetoothConstants.BT_OFF:
			{
				closeDialog();

				Log.i("DEBUG", "@BluetoothHostConnectDialog->handleMessage(): Dismissed because bluetooth was turned off.");

				break;
			}

			default:
				break;
			}
		}
	};

	/**
	 * We call this method to initialize the dialog. On this case, we add the
	 * private handler this class (hostDialogHandler) to the
	 * bluetoothBroadcastReceiver handlers list.
	 */
	public void initDialog()
	{
		// Until this runs, scan results and the connect or Bluetooth-off messages never reach the
		// dialog, so it must be called after the dialog is constructed.
		receiver.getHandlers().add(hostDialogHandler);

		Log.i("DEBUG",
				"@BluetoothHostConnectDialog->initDialog(): Dialog was initialized and the host dialog handler was added to receiver list.");
	}

	/**
	 * We call this method to close the dialog. On this case, we remove the
	 * private handler this class (hostDialogHandler) from the
	 * bluetoothBroadcastReceiver handlers list and dismiss the Dialog window.
	 */
	private void closeDialog()
	{
		// The handler is removed before dismissing, so later scan or state messages no longer
		// touch this dialog's adapter.
		receiver.getHandlers().remove(hostDialogHandler);
		bluetoothAdapter.cancelDiscovery();
		dismiss();

		Log.i("DEBUG",
				"@BluetoothHostConnectDialog->closeDialog(): Dialog was dismissed, host dialog handler was removed and discovery was cancelled.");
	}

	private void setListPairedDevices()
	{
		// Stopping a running scan first keeps found devices from being added on top of the paired
		// list.
		bluetoothAdapter.cancelDiscovery();

		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		deviceArrayAdapter.clear();
		deviceMap.clear();

		// With no bonded devices the list stays empty after the clear above.
		if (pairedDevices.size() > 0)
			for (BluetoothDevice device : pairedDevices)
			{
				deviceArrayAdapter.add(device.getName());
				deviceArrayAdapter.notifyDataSetChanged();

				deviceMap.put(device.getName(), device);

				Log.i("DEBUG", "@BluetoothHostConnectDialog->setListPairedDevices(): Added paired device: " + device.getName());
			}
	}

	private void setListScanDevices()
	{
		deviceArrayAdapter.clear();
		deviceMap.clear();

		// Cancelling before starting restarts a scan that is already running, so pressing Scan
		// twice begins a fresh discovery.
		bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	@Override
	public void onBackPressed()
	{
		// Not calling super keeps the dialog open when Back is pressed.
		Log.i("DEBUG", "@BluetoothHostConnectDialog->onBackPressed(): Back was pressed, do nothing.");
	}
}
