/*
 * Shows a dialog listing Bluetooth devices by name and reports the choice to a
 * BleConnectionListener. A row's button can pass that device, while the cancel button, or an empty
 * list set after show, passes null; each path dismisses the dialog. setDevices may run before or
 * after show, because the adapter reads the shared devices list whenever it counts or binds rows.
 */
package com.cyrobex.tdlink.hm.view;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.hm.R;

import java.util.ArrayList;
import java.util.List;

import ble.BleConnectionListener;

public class DeviceSearchDialog extends Dialog {

    private ListView listView = null;
    private DeviceAdapter adapter;
    private BleConnectionListener deviceSelectListener;
    /**
     * Owned list that setDevices refills by copying, so later edits to the caller's list do not
     * reach the rows.
     */
    private List<BluetoothDevice> devices;

    private Button cancelButton;

    public DeviceSearchDialog(Context context) {
        super(context);
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        listView = (ListView) findViewById(R.id.lv_content);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        cancelButton.setOnClickListener(cancelClickListener);
    }

    public void setDeviceSelectListener(BleConnectionListener deviceSelectListener) {
        this.deviceSelectListener = deviceSelectListener;
    }

    /**
     * 设置要显示的设备列表
     *
     * @param devices 蓝牙设备列表
     */
    public void setDevices(List<BluetoothDevice> devices) {
        if (this.devices == null) {
            this.devices = new ArrayList<BluetoothDevice>();
        } else {
            this.devices.clear();
        }

        this.devices.addAll(devices);
        // Before show there is no adapter, so the list is only stored and an empty list does not
        // dismiss the dialog.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            //No device(s) in the list,automatically dismiss the dialog
            if(devices.isEmpty()){
                // Routes through the cancel listener, so the selection listener gets null before
                // the dialog closes.
                cancelButton.performClick();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void show() {
        // The layout must be set before bindViews, whose findViewById lookups need it; each show
        // inflates it again and attaches a new adapter.
        setContentView(R.layout.search_meter);

        super.show();

        bindViews();
        bindListeners();

        adapter = new DeviceAdapter(getContext());
        listView.setAdapter(adapter);


    }

    /**
     * 列表适配器
     *
     */
    private class DeviceAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        public DeviceAdapter(Context context) {
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Zero until setDevices runs, so an adapter attached first shows an empty list.
            return devices != null ? devices.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates only when no recycled row is offered; reused rows carry their views in the
            // tag holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_content_search, null);
                holder = new ViewHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.deleteButton = (Button) convertView.findViewById(R.id.btn_del);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(devices.get(position).getName());
            // Set on every bind because a recycled row's button must act for the row's current
            // position.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothDevice ele = devices.get(position);
                    String addr = ele.getAddress();
                    // The callback is skipped for an empty address or the literal N/A, but the
                    // dialog closes either way.
                    if (!addr.equals("N/A") && !TextUtils.isEmpty(addr) && deviceSelectListener!=null) {
                        deviceSelectListener.onDeviceSelected(ele);
                    }

                    DeviceSearchDialog.this.dismiss();
                }
            });


            return convertView;

        }

    }

    private class ViewHolder {
        TextView titleView;
        Button deleteButton;
    }

    /**
     * 取消按钮的响应函数
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(deviceSelectListener!=null) {
                deviceSelectListener.onDeviceSelected(null);
            }
            DeviceSearchDialog.this.dismiss();
        }
    };


}
