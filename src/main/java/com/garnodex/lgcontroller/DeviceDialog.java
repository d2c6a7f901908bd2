/*
 * Lets the user pick a Bluetooth device from a list, starts a connection through MainApp, and
 * shows wait or error popups as connection and service events arrive. onCreate wires the refresh,
 * connect and cancel buttons and the list, builds the connecting, command and error AlertDialogs,
 * and passes this dialog to MainApp as both connection and service callback. The connect button
 * stays disabled until a row is tapped, which stores that row's device in selectedItem. Connection
 * callbacks close connectingDialog and, on timeout or failure, offer OK or Retry, while
 * didDiscoverServices runs WaitTask, which holds commandDialog open until MainApp reports a status
 * refresh or five seconds pass. Every delayed action is posted through waitHandler, which onCreate
 * creates.
 */
package com.garnodex.lgcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rigado.rigablue.RigAvailableDeviceData;

import java.util.ArrayList;

public class DeviceDialog extends Dialog implements IConnectionCallback, IServiceCallback {
    private LayoutInflater  mInflater;
    /**
     * The adapter holds and edits this same list object, so refreshes change the list the caller
     * passed in too.
     */
    private ArrayList<RigAvailableDeviceData> mLeDevices;
    private DeviceAdapter   adapter;
    private AlertDialog                 commandDialog;
    private AlertDialog                 connectingDialog;
    private AlertDialog                 errorDialog;
    private Context mContext;
    private Button  connectButton;
    private Button  cancelButton;
    private Button  refreshButton;
    private MainApp mApp;
    /**
     * Device from the last tapped row; it stays null until a tap, which is also when the connect
     * button becomes enabled.
     */
    private RigAvailableDeviceData selectedItem;
    private ListView deviceList;
    private Handler         waitHandler;

    /**
     * Only stores the inputs; views, handler and mApp are set up in onCreate, so methods that use
     * them must not run before the dialog is created.
     */
    DeviceDialog(Context context, ArrayList<RigAvailableDeviceData> listItems) {
        super(context);
        mContext = context;
        mLeDevices = listItems;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_device);

        waitHandler = new Handler();

        // mApp is taken only from a StatusActivity context; the registration below and the timeout
        // and failure handlers rely on the context being one.
        if(mContext instanceof StatusActivity){
            StatusActivity activity = (StatusActivity)mContext;
            mApp = (MainApp) (activity.getApplication());
        }

        mApp.registerconnectionCallback(this);
        mApp.registerServiceCallback(this);

        setTitle("Available Devices");

        // Back presses and outside touches do not close the picker, so it closes through the
        // cancel or connect button.
        this.setCancelable(false);
        cancelButton = findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Shared wait popup for connection attempts, built once here and shown again by the retry
        // handlers.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_wait, null);
        connectingDialog = new AlertDialog.Builder(mContext).
                setView(view).
                setCancelable(false).
                create();

        refreshButton = findViewById(R.id.bt_refresh_devices);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices are cleared at once, but the refresh and the copy into the adapter
                // happen only after a 1000 ms delay.
                mApp.clearDevices();
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mApp.refreshDevices();
                        adapter.refreshList(mApp.getDevices());
                    }
                }, 1000);
            }
        });

        connectButton = findViewById(R.id.bt_connect);
        connectButton.setEnabled(false);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker closes first; if MainApp already reports a connection, nothing else
                // happens.
                dismiss();
                if(!mApp.getIsConnected()){
                    mApp.setDevice(selectedItem);
                    mApp.setReconnect(true);
                    mApp.connect();
                    connectingDialog.show();
                    // Fallback close after 20000 ms in case no connection callback closes the
                    // popup earlier.
                    waitHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectingDialog.dismiss();
                        }
                    }, 20000);
                }
            }
        });

        deviceList = findViewById(R.id.device_list);

        adapter = new DeviceAdapter(mContext, mLeDevices);
        deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem indexes the adapter's list, so the choice matches the tapped row.
                selectedItem = adapter.getItem(position);
                connectButton.setEnabled(true);
            }
        });

        // Inflated separately from the connecting view so setting this text leaves
        // connectingDialog's view as loaded.
        View waitView = LayoutInflater.from(mContext).inflate(R.layout.dialog_wait, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        TextView text = waitView.findViewById(R.id.dialog_text);
        text.setText("Sending Command, Please Wait…");
        builder.setView(waitView);
        commandDialog = builder.create();

        errorDialog = new AlertDialog.Builder(mContext).setTitle("Error").setMessage("Failed to send command!").setNeutralButton("OK", null).create();
    }

    /**
     * Needs onCreate to have run, since it uses mApp and adapter; unlike the refresh button it
     * neither clears devices nor waits.
     */
    public void refresh(){
        mApp.refreshDevices();
        adapter.refreshList(mApp.getDevices());
    }

    /**
     * Works on the list it was given rather than a copy, so every edit here lands in the dialog's
     * mLeDevices.
     */
    private class DeviceAdapter extends BaseAdapter {
        private ArrayList<RigAvailableDeviceData> mLeDevices;
        private boolean isSelected;

        DeviceAdapter(Context context, ArrayList<RigAvailableDeviceData> listItems) {
            mLeDevices = listItems;
        }

        public void addDevice(RigAvailableDeviceData device){
            if(!mLeDevices.contains(device)){
               mLeDevices.add(device);
            }
        }

        public void setIsSelected(boolean selected){
            isSelected = selected;
        }

        public RigAvailableDeviceData getDevice(int position){
            return mLeDevices.get(position);
        }

        public void clear(){
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public RigAvailableDeviceData getItem(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, so ids shift whenever the list contents change.
            return position;
        }

        /**
         * Replaces the contents in place; notifyDataSetChanged then makes the ListView redraw with
         * the new count and rows.
         */
        void refreshList(ArrayList<RigAvailableDeviceData> data){
            mLeDevices.clear();
            mLeDevices.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row brings its ViewHolder in the tag, so findViewById runs only when a
            // row is first inflated.
            if (view == null) {
                view = mInflater.inflate(R.layout.device_listitem, null);
                holder = new ViewHolder();
                holder.deviceAddress = view.findViewById(R.id.device_address);
                holder.deviceName = view.findViewById(R.id.device_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (!mLeDevices.isEmpty()) {
                RigAvailableDeviceData device = mLeDevices.get(i);
                final String deviceName = device.getBluetoothDevice().getName();
                // A null or empty name shows "Unknown Device"; the address line shows
                // device.toString() in either case.
                if (deviceName != null && deviceName.length() > 0) {
                    holder.deviceName.setText(deviceName);
                }
                else
                    holder.deviceName.setText("Unknown Device");
                holder.deviceAddress.setText(device.toString());
            }
            return view;
        }
    }

    private static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

    /**
     * Closes the connecting popup, then builds the timeout alert inside runOnUiThread, which runs
     * it on the UI thread (at once if already there).
     */
    @Override
    public void dismissOnTimeout() {
        connectingDialog.dismiss();
        ((Activity) (mContext)).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(mContext).setCancelable(false).setTitle("Error")
                        .setMessage("Connection Timed Out").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // fromDialog is cleared when the user gives up and set when a
                                // retry starts.
                                mApp.fromDialog = false;
                            }
                        }).setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry calls connect again without calling setDevice, and only
                                // while MainApp reports no connection.
                                if (!mApp.getIsConnected()) {
                                    mApp.connect();
                                    connectingDialog.show();
                                    waitHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectingDialog.dismiss();
                                        }
                                    }, 20000);
                                    mApp.fromDialog = true;
                                }
                            }
                        }).create();
                // The alert is shown only while the StatusActivity is not stopped.
                if (!((StatusActivity) mContext).getStopped()) dialog.show();
            }
        });
    }

    /**
     * Same flow as dismissOnTimeout, with "Connection Failed" as the message.
     */
    @Override
    public void dismissOnFail() {
        connectingDialog.dismiss();
        ((Activity)(mContext)).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(mContext).setCancelable(false).setTitle("Error")
                        .setMessage("Connection Failed").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mApp.fromDialog = false;
                            }
                        }).setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if(!mApp.getIsConnected()){
                                    mApp.connect();
                                    connectingDialog.show();
                                    waitHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectingDialog.dismiss();
                                        }
                                    }, 20000);
                                    mApp.fromDialog = true;
                                }
                            }
                        }).create();
                if(!((StatusActivity)mContext).getStopped()) dialog.show();
            }
        });
    }

    /**
     * Success only closes the wait popup; no alert is shown.
     */
    @Override
    public void dismissOnConnect() {
        connectingDialog.dismiss();
    }

    @Override
    public void connectionLost() {
        connectingDialog.dismiss();
    }

    /**
     * Shows commandDialog while a background loop waits for MainApp's status refresh flag; it ends
     * either in onPostExecute, which closes the popup and calls resetDidWrite, or, once cancelled,
     * in onCancelled with the error popup.
     */
    private class WaitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing a dialog for a finishing activity is skipped.
            if(!((Activity)mContext).isFinishing()) {
                commandDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Busy-wait until the status refresh completes or the task is cancelled
            while(!mApp.getDidRefreshStatus()) {
                // The loop only ends through the flag or through cancel(true) from the 5000 ms
                // timer in didDiscoverServices.
                if(this.isCancelled()){
                    commandDialog.dismiss();
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            commandDialog.dismiss();
            mApp.resetDidWrite();
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so the error popup appears
         * only on the timed-out path.
         */
        @Override
        protected void onCancelled(Void result){
            if(!((Activity)mContext).isFinishing()) {
                errorDialog.show();
            }
        }
    }

    /**
     * The task is created here but executed inside runOnUiThread, as AsyncTask.execute requires
     * the UI thread. Example: if the refresh flag never turns true, the loop spins until the 5000
     * ms timer calls cancel(true), then onCancelled shows "Failed to send command!".
     */
    @Override
    public void didDiscoverServices() {
        final WaitTask waitTask = new WaitTask();
        ((Activity) (mContext)).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitTask.execute();
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A task that already finished has status FINISHED and is left alone.
                        if (waitTask.getStatus() == AsyncTask.Status.RUNNING){
                            waitTask.cancel(true);
                        }
                    }
                }, 5000);
            }
        });
    }
}
