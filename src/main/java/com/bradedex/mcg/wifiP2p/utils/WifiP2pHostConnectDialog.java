/*
 * Shows the host a dialog that lists discovered peers by name, asks the framework to connect to
 * the tapped one, and offers a rescan and a cancel option. setPeersList rebuilds both the adapter
 * and the name-to-device map from each peers result. initDialog must run whenever the dialog is
 * shown, so that stale names are cleared and its handler is registered with the broadcast
 * receiver. That handler closes the dialog when a peer reports CONNECTED or P2P goes off. Every
 * close path here goes through closeDialog, which unregisters the handler. Connect and discovery
 * requests use the shared WifiP2pHandler's manager and channel.
 */
package com.bradedex.mcg.wifiP2p.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.mcg.game.Dimensions;
import com.mcg.maxime.memorycardgame.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a dialog with all wifi peers so the host can select one to connect to.
 * It has a refresh button in case the desired peer is not in the list.
 * It has a cancel button.
 */
public class WifiP2pHostConnectDialog extends Dialog
{
    private Context context;
    private ArrayAdapter<String> peersArrayAdapter;
    /**
     * Keyed by deviceName: two peers with the same name both appear in the list, but the map keeps
     * only the later one, so tapping either name connects to that device.
     */
    private Map<String, WifiP2pDevice> peersMap;
    private Dimensions dimensions;
    /**
     * Holds the handler list that the dialog joins in initDialog and leaves in closeDialog.
     */
    private WifiP2pBroadcastReceiver receiver;


    public WifiP2pHostConnectDialog(Context context, Dimensions dimensions, WifiP2pBroadcastReceiver receiver)
    {
        super(context);

        this.context = context;
        this.dimensions = dimensions;
        this.receiver = receiver;

        // Together with onBackPressed doing nothing, this leaves only the cancel option, a failed
        // request, a CONNECTED peer or P2P going off to close the dialog.
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* initialize all layouts and options that will be used */
        LinearLayout dialogLayout = new LinearLayout(context);

        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setBackgroundColor(Color.parseColor("#4895D4"));

        // The peers list gets the scroll-view height; the refresh and cancel rows below it use the
        // option height.
        LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(dimensions.getDialogOptionWidth(),
                dimensions.getDialogScrollViewHeight());

        LinearLayout.LayoutParams optionLayoutParams = new LinearLayout.LayoutParams(dimensions.getDialogOptionWidth(),
                dimensions.getDialogOptionHeight());

        //Add all views (peers list, refresh option and cancel option) to the main layout
        dialogLayout.addView(getPeersListDisplay(), listLayoutParams);
        // Separators span the full width at the separator height from dimensions.
        dialogLayout.addView(createSeparator(), createSeparatorParams());
        dialogLayout.addView(getRefreshList(), optionLayoutParams);
        dialogLayout.addView(createSeparator(), createSeparatorParams());
        dialogLayout.addView(getCancelOption(), optionLayoutParams);

        setContentView(dialogLayout);

        Log.i("DEBUG", "@WifiP2pHostConnectDialog->WifiP2pHostConnectDialog(): WifiP2pHostConnectDialog created.");
    }

    //Horizontal line separator for the options of the dialog
    private LinearLayout createSeparator()
    {
        LinearLayout separator = new LinearLayout(context);
        separator.setOrientation(LinearLayout.HORIZONTAL);
        separator.setBackgroundColor(Color.BLACK);

        return separator;
    }

    //Layout params of the separator
    protected LinearLayout.LayoutParams createSeparatorParams()
    {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensions.getDialogSeparatorHeight());
    }

    //Init the list view that shows all peers
    private LinearLayout getPeersListDisplay()
    {
        ListView peersList = new ListView(context);

        // Created only here; setPeersList and initDialog just clear them. The constructor calls
        // this method before either of them can run.
        peersMap = new HashMap<>();
        peersArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        peersList.setAdapter(peersArrayAdapter);

        peersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // List items are the device names themselves, so the tapped name is the key back
                // into peersMap.
                String deviceName = (String)adapterView.getItemAtPosition(position);

                connect(deviceName);

                Log.i("DEBUG", "@WifiP2pHostConnectDialog->getPeersListDisplay(): Device " + deviceName + " ("
                        + peersMap.get(deviceName).deviceAddress + ") was clicked.");
            }
        });

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams scrollLP = new LinearLayout.LayoutParams(dimensions.getDialogOptionWidth(),
                dimensions.getDialogScrollViewHeight());
        container.addView(peersList, scrollLP);

        return container;
    }

    /**
     * Looks up the device by its shown name and asks the framework to connect to its address.
     */
    private void connect(String deviceName)
    {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = peersMap.get(deviceName).deviceAddress;
        // 15 is the top of the 0 to 15 group-owner intent range, asking the framework to make this
        // device the group owner, which fits its host role.
        config.groupOwnerIntent = 15;
        // Success only means the request was accepted; the dialog closes later when a CONNECTED
        // peer status (WIFIP2P_DEVICE_CHANGED) arrives.
        WifiP2pHandler.getInstance().getWifiP2pManager().connect(WifiP2pHandler.getInstance().getChannel(), config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess()
            {
            }

            @Override
            public void onFailure(int reason)
            {
                // A failed request closes the dialog and unregisters its handler; only BUSY, ERROR
                // and P2P_UNSUPPORTED show a toast, other reasons are just logged.
                closeDialog();

                switch(reason)
                {
                    case WifiP2pManager.BUSY:
                        Log.i("DEBUG", "@WifiP2pHostConnectDialog->connect(): Connection has failed. Reason: BUSY.");
                        Toast.makeText(getContext(), "Device is busy, try again.", Toast.LENGTH_SHORT).show();
                        break;

                    case WifiP2pManager.ERROR:
                        Log.i("DEBUG", "@WifiP2pHostConnectDialog->connect(): Connection has failed. Reason: ERROR.");
                        Toast.makeText(getContext(), "Error while trying to find peers. Try again.", Toast.LENGTH_SHORT).show();
                        break;

                    case WifiP2pManager.P2P_UNSUPPORTED:
                        Log.i("DEBUG", "@WifiP2pHostConnectDialog->connect(): Connection has failed. Reason: P2P_UNSUPPORTED.");
                        Toast.makeText(getContext(), "Wifi P2P is not enabled on this device.", Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        Log.i("DEBUG", "@WifiP2pHostConnectDialog->connect(): Connection has failed. Reason: " + reason + ".");
                        break;
                }
            }
        });
    }

    private LinearLayout getRefreshList()
    {
        LinearLayout refreshLayout = new LinearLayout(context);
        refreshLayout.setOrientation(LinearLayout.VERTICAL);

        TextView refreshText = new TextView(context);
        refreshText.setText(context.getString(R.string.Network_Dialog_Scan));
        refreshText.setTextSize(dimensions.getDialogBigTextSize());
        refreshText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dimensions.getDialogOptionHeight());

        refreshText.setLayoutParams(textLayoutParams);

        // A tap only starts a new discovery; the list changes later, when setPeersList is called
        // with the new results.
        refreshText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new discovery brings a peers-changed broadcast, and with it the new list.
                WifiP2pHandler.getInstance().getWifiP2pManager().discoverPeers(WifiP2pHandler.getInstance().getChannel(), new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess()
                    {
                        Log.i("DEBUG", "@WifiP2pHostConnectDialog->getRefreshList(): Discover peers success.");
                    }

                    @Override
                    public void onFailure(int reason)
                    {
                        Log.i("DEBUG", "@WifiP2pHostConnectDialog->getRefreshList(): Discover peers has failed. Reason: " + reason + ".");
                    }
                });
                // Logged as soon as the request is made, before discovery answers.
                Log.i("DEBUG", "@WifiP2pHostConnectDialog->getRefreshList(): Refresh option was clicked.");
            }
        });

        refreshLayout.addView(refreshText);

        return refreshLayout;
    }

    //Init the cancel option for the dialog
    private LinearLayout getCancelOption()
    {
        LinearLayout cancelLayout = new LinearLayout(context);
        cancelLayout.setOrientation(LinearLayout.VERTICAL);
        cancelLayout.setBackgroundColor(Color.parseColor("#486ED4"));

        TextView cancelText = new TextView(context);
        cancelText.setText(context.getString(R.string.Network_Dialog_Cancel));
        cancelText.setTextSize(dimensions.getDialogBigTextSize());
        cancelText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dimensions.getDialogOptionHeight());

        cancelText.setLayoutParams(textLayoutParams);

        cancelText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancelling only unregisters and dismisses; a connect request already sent is not
                // withdrawn.
                closeDialog();

                Log.i("DEBUG", "@WifiP2pHostConnectDialog->getCancelOption(): Cancel option was clicked.");
            }
        });

        cancelLayout.addView(cancelText);

        return cancelLayout;
    }

    //Dialog's actions when shown
    public void initDialog()
    {
        // Clearing first drops names from an earlier showing, so the list stays empty until the
        // next peers result arrives.
        peersArrayAdapter.clear();
        peersMap.clear();
        // From now on the receiver can reach hostDialogHandler with peer-status and P2P-off
        // messages.
        receiver.getHandlers().add(hostDialogHandler);

        Log.i("DEBUG", "@WifiP2pHostConnectDialog->initDialog(): Dialog was initialized and the host dialog handler was added to receiver list.");
    }

    //Dialog's action when closed
    private void closeDialog()
    {
        // Removed before dismissing, so no late broadcast is handled by a closed dialog.
        receiver.getHandlers().remove(hostDialogHandler);

        dismiss();

        Log.i("DEBUG", "@WifiP2pHostConnectDialog->closeDialog(): Dialog was dismissed and the host dialog handler was removed.");
    }


    /* Handler for messages from the broadcast receiver */
    private Handler hostDialogHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                //Peer status changed
                case WifiP2pConstants.WIFIP2P_DEVICE_CHANGED:
                    // For WIFIP2P_DEVICE_CHANGED, msg.obj is the peer's WifiP2pDevice; statuses
                    // other than CONNECTED are ignored.
                    WifiP2pDevice device = (WifiP2pDevice) msg.obj;
                    switch(device.status)
                    {
                        case WifiP2pDevice.CONNECTED:
                            // Closing here also unregisters this handler, so later status messages
                            // are not handled by the dialog.
                            closeDialog();
                            Log.i("DEBUG", "@WifiP2pHostConnectDialog->handleMessage(): Host connect dialog was closed because connection was established.");
                            break;
                    }
                    break;

                //Wifi was turned off
                case WifiP2pConstants.WIFIP2P_OFF:
                    // P2P going off closes the dialog at once, through the same path as cancel.
                    closeDialog();
                    Log.i("DEBUG", "@WifiP2pHostConnectDialog->handleMessage(): Host connect dialog was closed because wifi was turned off.");
                    break;
            }
        }
    };

    /**
     * Rebuilds from scratch on every call: after a result with three peers, a later result with
     * two leaves just those two names in the list and the map.
     */
    public void setPeersList(WifiP2pDeviceList peers)
    {
        peersArrayAdapter.clear();
        peersMap.clear();

        for(WifiP2pDevice device: peers.getDeviceList())
        {
            peersArrayAdapter.add(device.deviceName);
            peersArrayAdapter.notifyDataSetChanged();
            peersMap.put(device.deviceName, device);

            Log.i("DEBUG", "@WifiP2pHostConnectDialog->setPeersList(): Added paired device: " + device.deviceName);
        }
    }

    /**
     * Prevent the dialog from closing when the back button is pressed.
     */
    @Override
    public void onBackPressed()
    {
        // super is not called, so the back key leaves the dialog open.
        Log.i("DEBUG", "@WifiP2pHostConnectDialog->onBackPressed(): Back was pressed, do nothing.");
    }
}
