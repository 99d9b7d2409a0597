/*
 * Shows each known Connect IQ device as a card whose icons report Bluetooth status, whether the
 * notification service runs and whether the watch app is installed, and whose tap reports a
 * DeviceAction to the listener. onBindViewHolder sets the synchronous parts at once and queues a
 * QueuedItem. processQueue sends one getApplicationInfo query at a time for the queue's head, and
 * each answer removes that head and starts the next. Because answers come back later, a holder
 * remembers its latest bind in boundItem, and an answer only touches the row if it still matches.
 * The tap action is replaced step by step, so the last check to set one decides what a tap
 * reports.
 */
package com.pelvitia.nav.garmin.presentation.device;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import com.pelvitia.nav.garmin.NavGarminApplication;
import com.pelvitia.nav.garmin.R;
import com.pelvitia.nav.garmin.util.LogUtil;
import com.pelvitia.nav.garmin.util.NavPreferences;
import com.pelvitia.nav.garmin.util.ServiceRunningChecker;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private final DeviceActionListener listener;
    /**
     * Binds waiting for an app-info query, oldest first. The head is the item being worked on, and
     * it stays in the queue until that query's answer removes it, which keeps a single query going
     * at a time.
     */
    private final Queue<QueuedItem> pendingQueue = new ArrayDeque<>();
    /**
     * Set only through setDevices and null until then; updateDeviceStatus changes the IQDevice
     * objects inside it in place.
     */
    private List<IQDevice> devices;

    public DeviceAdapter(DeviceActionListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the head without removing it. A CONNECTED or UNKNOWN device gets an asynchronous
     * getApplicationInfo call, and either answer removes the head and recurses to the next item.
     * Any other status is removed at once and the next item is tried, so offline devices never
     * wait on a query.
     */
    private void processQueue() {
        if (!pendingQueue.isEmpty()) {
            final QueuedItem item = pendingQueue.element();
            if (item.device.getStatus() == IQDevice.IQDeviceStatus.CONNECTED ||
                    item.device.getStatus() == IQDevice.IQDeviceStatus.UNKNOWN) {
                LogUtil.writeLog(item.holder.itemView.getContext(), "IQDeviceAdapter", "appInfo " + item.device.getFriendlyName() + " " + item.device.getStatus() + " " + item.state);
                // ask the device whether the watch app is installed
                try {
                    ((NavGarminApplication) item.holder.itemView.getContext().getApplicationContext()).getConnectIQ().getApplicationInfo("YOUR_CONNECTIQ_APP_ID", item.device, new ConnectIQ.IQApplicationInfoListener() {
                        @Override
                        public void onApplicationInfoReceived(IQApp app) {
                            LogUtil.writeLog(item.holder.itemView.getContext(), "IQDeviceAdapter", "onApplicationInfoReceived " + item.device.getFriendlyName() + " " + item.device.getStatus() + " " + app.getStatus());
                            // Only the row's latest bind may change it: a row bound again since
                            // this query may now show another device or state.
                            if (item.holder.boundItem == item) {
                                // State 2 means the service is running and the device is CONNECTED
                                // or UNKNOWN, so the app icon turns good; lower states keep the
                                // failing icon set at bind.
                                if (item.state == 2) {
                                    item.holder.statusIcon.setImageResource(R.drawable.ic_app_good);
                                    // The selected device already has the SELECTED listener from
                                    // bind, since state 2 implies the service branch ran. Other
                                    // devices get one here that also redraws every row, so the
                                    // newly chosen card takes the highlight.
                                    if (NavPreferences.getDeviceId(item.holder.itemView.getContext()) != item.device.getDeviceIdentifier()) {
                                        item.holder.itemView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (listener != null) {
                                                    listener.onAction(item.device, DeviceAction.SELECTED);
                                                    notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }
                                }
                                // Shown for every installed answer whatever the state; the watch
                                // icon means the app is on the device.
                                item.holder.iqIcon.setVisibility(View.VISIBLE);
                                item.holder.iqIcon.setImageResource(R.drawable.ic_watch);
                            }
                            // Runs even when the row was rebound, because this item is still the
                            // queue head and must be removed before the next query can start.
                            if (!pendingQueue.isEmpty()) {
                                pendingQueue.remove();
                                processQueue();
                            }
                        }

                        @Override
                        public void onApplicationNotInstalled(String appId) {
                            LogUtil.writeLog(item.holder.itemView.getContext(), "IQDeviceAdapter", "onApplicationNotInstalled " + item.device.getFriendlyName() + " " + item.device.getStatus() + " " + appId);
                            if (item.holder.boundItem == item) {
                                item.holder.iqIcon.setVisibility(View.VISIBLE);
                                // The watch-off icon and FAIL_INSTALL tap replace whatever
                                // listener bind chose, whether the service and Bluetooth checks
                                // passed or not.
                                item.holder.iqIcon.setImageResource(R.drawable.ic_watch_off);
                                item.holder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.onAction(item.device, DeviceAction.FAIL_INSTALL);
                                        }
                                    }
                                });
                            }
                            if (!pendingQueue.isEmpty()) {
                                pendingQueue.remove();
                                processQueue();
                            }
                        }
                    });
                } catch (InvalidStateException e) {
                    LogUtil.logThrowable(item.holder.itemView.getContext(), "IQDeviceAdapter", "getApplicationInfo error ConnectIQ is not in a valid state", e);
                } catch (ServiceUnavailableException e) {
                    LogUtil.logThrowable(item.holder.itemView.getContext(), "IQDeviceAdapter", "getApplicationInfo error ConnectIQ service is unavailable.   Is Garmin Connect Mobile" + " installed and running?", e);
                }
            } else {
                pendingQueue.remove();
                processQueue();
            }
        }
    }

    /**
     * Runs on each bind of a possibly recycled row. Colours, icons and the tap action are all set
     * here, then the app-info answer for this bind may update the icons and tap action once more.
     */
    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final IQDevice device = devices.get(position);
        // Counts passed checks: one for the running notification service and one for a CONNECTED
        // or UNKNOWN device. Example: service running and device UNKNOWN gives 2, while service
        // stopped and device CONNECTED gives 1.
        int state = 0;
        // The device stored as selected in preferences is drawn as a primary-coloured card with
        // white text and icons; all others are white with black.
        if (NavPreferences.getDeviceId(holder.itemView.getContext()) == device.getDeviceIdentifier()) {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
            int color = ContextCompat.getColor(holder.itemView.getContext(), android.R.color.white);
            holder.nameView.setTextColor(color);
            holder.bluetoothIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.iqIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.serviceIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.white));
            int color = ContextCompat.getColor(holder.itemView.getContext(), android.R.color.black);
            holder.nameView.setTextColor(color);
            holder.bluetoothIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.iqIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.serviceIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        String name = device.getFriendlyName();
        // A device with an empty or null name shows its numeric identifier instead.
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(device.getDeviceIdentifier());
        }
        holder.nameView.setText(name);
        // Start from the failing app icon and no tap action, since a recycled holder may still
        // show a previous device's state.
        holder.statusIcon.setImageResource(R.drawable.ic_app_fail);
        holder.itemView.setOnClickListener(null);
        // Listeners set later override this one, so a disconnected device reports FAIL_BLUETOOTH
        // even when the service is stopped.
        if (ServiceRunningChecker.isNotificationServiceRunning(holder.itemView.getContext())) {
            holder.serviceIcon.setImageResource(R.drawable.ic_service_on);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAction(device, DeviceAction.SELECTED);
                    }
                }
            });
            state++;

        } else {
            holder.serviceIcon.setImageResource(R.drawable.ic_service_off);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAction(device, DeviceAction.FAIL_SERVICE);
                    }
                }
            });
        }
        switch (device.getStatus()) {
            case CONNECTED:
                state++;
                holder.bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_connected_black_24dp);
                break;
            case UNKNOWN:
                state++;
                holder.bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_black_24dp);
                break;
            default:
                holder.bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAction(device, DeviceAction.FAIL_BLUETOOTH);
                        }
                    }
                });
                break;
        }
        // Hidden until the app-info answer for this bind arrives; a device that is neither
        // CONNECTED nor UNKNOWN is never queried, so its icon stays hidden.
        holder.iqIcon.setVisibility(View.GONE);
        LogUtil.writeLog(holder.itemView.getContext(), "IQDeviceAdapter", device.getFriendlyName() + " " + device.getStatus() + " " + state);
        // The new item replaces any older one on this holder, so answers to queries from earlier
        // binds no longer touch the row.
        holder.boundItem = new QueuedItem(holder, device, state);
        pendingQueue.add(holder.boundItem);
        // Only the empty-to-one step starts processing here; otherwise earlier items sit at the
        // head, and processQueue reaches this one after removing them.
        if (pendingQueue.size() == 1) {
            processQueue();
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(v);
    }

    /**
     * Keeps the given list itself, not a copy, and redraws all rows, which queues a fresh app-info
     * query for each bound row.
     */
    public void setDevices(List<IQDevice> devices) {
        this.devices = devices;
        this.notifyDataSetChanged();
    }

    /**
     * Finds the first device with the same identifier, sets the new status on that list entry and
     * redraws every row; searching stops the loop after that match, and no match changes nothing.
     */
    public void updateDeviceStatus(IQDevice device, IQDevice.IQDeviceStatus status) {
        boolean searching = true;
        for (int i = 0, count = devices.size(); i < count && searching; i++) {
            IQDevice iqDevice = devices.get(i);
            if (iqDevice.getDeviceIdentifier() == device.getDeviceIdentifier()) {
                iqDevice.setStatus(status);
                notifyDataSetChanged();
                searching = false;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows until setDevices has supplied a list.
        return devices == null ? 0 : devices.size();
    }

    public List<IQDevice> getDevices() {
        return devices;
    }

    /**
     * The FAIL_ values tell the listener which check blocked the row when it was tapped; SELECTED
     * asks to choose the device.
     */
    public enum DeviceAction {
        FAIL_BLUETOOTH, FAIL_INSTALL, FAIL_SERVICE, SELECTED
    }

    public interface DeviceActionListener {
        void onAction(IQDevice device, DeviceAction deviceAction);
    }

    /**
     * Snapshot of one bind: the holder, the device and the state count computed then, used by the
     * app-info answer to update that row.
     */
    class QueuedItem {
        final DeviceViewHolder holder;
        final IQDevice device;
        final int state;

        QueuedItem(DeviceViewHolder holder, IQDevice device, int state) {
            this.holder = holder;
            this.device = device;
            this.state = state;
        }
    }

    /**
     * Holds the card's views, looked up once when the holder is created, plus the item of its
     * latest bind.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {

        final CardView cardView;
        final TextView nameView;
        final ImageView bluetoothIcon;
        final ImageView iqIcon;
        final ImageView serviceIcon;
        final ImageView statusIcon;
        /** The row's latest bind; app-info answers to earlier binds leave the row alone. */
        QueuedItem boundItem;

        DeviceViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            nameView = itemView.findViewById(R.id.name);
            bluetoothIcon = itemView.findViewById(R.id.status_bluetooth);
            iqIcon = itemView.findViewById(R.id.status_iq);
            serviceIcon = itemView.findViewById(R.id.status_service);
            statusIcon = itemView.findViewById(R.id.status);
        }
    }
}
