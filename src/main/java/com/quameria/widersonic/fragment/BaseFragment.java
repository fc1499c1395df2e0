package com.quameria.widersonic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quameria.widersonic.BleConfig;
import com.wise.ble.WiseBluetoothLe;

/**
 * A page of the voice control screen: inflates getLayoutId() and hands it to initView.
 * VoiceControlActivity sets isLeft and isModeDemo before the page is added.
 */
public abstract class BaseFragment extends Fragment {
    public boolean isLeft;
    public boolean isModeDemo;

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        initView(root);
        return root;
    }

    public void initView(View root) {
    }

    /**
     * Writes data to the earpiece at address on the send characteristic.
     */
    protected void sendData(String address, byte[] data) {
        WiseBluetoothLe.getInstance().sendData(address, BleConfig.Ble_Data_Send_Service, data);
    }
}
