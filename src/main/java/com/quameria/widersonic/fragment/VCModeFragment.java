/*
 * Lets the user pick one of four listening modes (general, restaurant, traffic or outdoor) from
 * four layout rows and pushes the chosen mode to the hearing devices. Each row's click handler
 * first resets all four rows through clearButtonsState and then marks its own row green. Unless
 * demo mode is on, it then sends a one-byte mode code to the left device and to the right device,
 * each only if that device is connected. setMode runs the other way: it takes a mode code and
 * highlights the matching row without sending anything. initView must run before setMode or any
 * click, because it fills the four row fields.
 */
package com.quameria.widersonic.fragment;

import android.view.View;
import android.widget.RelativeLayout;

import com.quameria.widersonic.R;
import com.quameria.widersonic.WidersonicApplication;
import com.wise.ble.ConvertData;
import com.wise.ble.WiseBluetoothLe;

public class VCModeFragment extends BaseFragment{
    byte currentMode = 0x0B;
    private RelativeLayout generalBtn;
    private RelativeLayout restaurantBtn;
    private RelativeLayout trafficBtn;
    private RelativeLayout outdoorBtn;

    @Override
    public void initView(View root){
        super.initView(root);
        // The rows are looked up and wired only here, and setMode and clearButtonsState use these
        // fields directly, so calling either before initView would throw a NullPointerException.
        generalBtn = (RelativeLayout)root.findViewById(R.id.btn_general);
        generalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight is applied before the demo check, so in demo mode the selection
                // still changes on screen even though nothing is sent.
                clearButtonsState();
                generalBtn.setBackgroundResource(R.drawable.btn_bg_green);
                if (isModeDemo){
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                // Each side is checked on its own: if only the left device is connected, only it
                // receives the code, and nothing tells the user the right one was skipped.
                if (WiseBluetoothLe.getInstance().isConnected(leftAddress)) {
                    sendData(leftAddress, ConvertData.hexStringToBytes("0B"));
                }
                if (WiseBluetoothLe.getInstance().isConnected(rightAddress)) {
                    sendData(rightAddress, ConvertData.hexStringToBytes("0B"));
                }
            }
        });
        restaurantBtn = (RelativeLayout)root.findViewById(R.id.btn_restaurant);
        restaurantBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButtonsState();
                restaurantBtn.setBackgroundResource(R.drawable.btn_bg_green);
                if (isModeDemo){
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (WiseBluetoothLe.getInstance().isConnected(leftAddress)) {
                    // The string "0C" pairs with setMode's 0x0C branch, so a mode reported back as
                    // 0x0C highlights this same row.
                    sendData(leftAddress, ConvertData.hexStringToBytes("0C"));
                }
                if (WiseBluetoothLe.getInstance().isConnected(rightAddress)) {
                    sendData(rightAddress, ConvertData.hexStringToBytes("0C"));
                }
            }
        });
        trafficBtn = (RelativeLayout)root.findViewById(R.id.btn_traffic);
        trafficBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButtonsState();
                trafficBtn.setBackgroundResource(R.drawable.btn_bg_green);
                if (isModeDemo){
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (WiseBluetoothLe.getInstance().isConnected(leftAddress)) {
                    // "0D" pairs with setMode's 0x0D branch, which highlights the traffic row.
                    sendData(leftAddress, ConvertData.hexStringToBytes("0D"));
                }
                if (WiseBluetoothLe.getInstance().isConnected(rightAddress)) {
                    sendData(rightAddress, ConvertData.hexStringToBytes("0D"));
                }
            }
        });
        outdoorBtn = (RelativeLayout)root.findViewById(R.id.btn_outdoor);
        outdoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButtonsState();
                outdoorBtn.setBackgroundResource(R.drawable.btn_bg_green);
                if (isModeDemo){
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (WiseBluetoothLe.getInstance().isConnected(leftAddress)) {
                    // "0E" pairs with setMode's 0x0E branch, which highlights the outdoor row.
                    sendData(leftAddress, ConvertData.hexStringToBytes("0E"));
                }
                if (WiseBluetoothLe.getInstance().isConnected(rightAddress)) {
                    sendData(rightAddress, ConvertData.hexStringToBytes("0E"));
                }
            }
        });
    }

    /**
     * Only the rows change here; nothing is sent. Codes 0x0C, 0x0D and 0x0E select restaurant,
     * traffic and outdoor. Every other byte, including 0x0B and any unexpected value such as 0x42,
     * falls through to the general row.
     */
    public void setMode(byte mode){
        clearButtonsState();
        if (mode == 0x0C){
            restaurantBtn.setBackgroundResource(R.drawable.btn_bg_green);
        }else if (mode == 0x0D){
            trafficBtn.setBackgroundResource(R.drawable.btn_bg_green);
        }else if (mode == 0x0E){
            outdoorBtn.setBackgroundResource(R.drawable.btn_bg_green);
        }else{
            generalBtn.setBackgroundResource(R.drawable.btn_bg_green);
        }
    }

    /**
     * Resets all four rows to the unselected background, so after each click or setMode call
     * exactly one row is green.
     */
    private void clearButtonsState(){
        generalBtn.setBackgroundResource(R.drawable.set_list_item_bg);
        restaurantBtn.setBackgroundResource(R.drawable.set_list_item_bg);
        trafficBtn.setBackgroundResource(R.drawable.set_list_item_bg);
        outdoorBtn.setBackgroundResource(R.drawable.set_list_item_bg);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vc_mode;
    }
}
