/*
 * Lets the user set a level from 0 to 15 for each of five frequency bands, 500 Hz to 4 kHz,
 * separately for the left and right hearing device. The two ear labels choose which device the
 * vertical bars edit, and setLeftEar reloads all five bars from that ear's stored levels.
 * Releasing a bar shows its level as a percentage. Outside demo mode it also sends one byte (band
 * base plus level) to the selected ear and records the level. setLeftFre and setRightFre decode
 * such bytes back into stored levels and redisplay that ear.
 */
package com.quameria.widersonic.fragment;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quameria.widersonic.R;
import com.quameria.widersonic.WidersonicApplication;
import com.quameria.widersonic.widget.VerticalSeekBar;
import com.wise.ble.WiseBluetoothLe;

public class VCSpectrumFragment extends BaseFragment {

    /**
     * Top of every bar's range, so levels run 0..15 and each band's byte stays inside one 16-value
     * block above its base, for example 0x20..0x2F for 500 Hz.
     */
    private static final int F_Max = 15;
    private TextView leftEarBtn;
    private TextView rightEarBtn;
    private VerticalSeekBar sb500Hz;
    private VerticalSeekBar sb1kHz;
    private VerticalSeekBar sb2kHz;
    private VerticalSeekBar sb3kHz;
    private VerticalSeekBar sb4kHz;
    private TextView tv500Hz;
    private TextView tv1kHz;
    private TextView tv2kHz;
    private TextView tv3kHz;
    private TextView tv4kHz;
    /**
     * A value of -1 marks a band with no known level for that ear, and setLeftEar shows such a
     * band at the midpoint; any decoded value below 0 is treated the same way. A level becomes
     * known when the user releases a bar outside demo mode, or when setLeftFre or setRightFre
     * decode device bytes.
     */
    private int leftNum500Hz = -1;
    private int rightNum500Hz = -1;
    private int leftNum1kHz = -1;
    private int rightNum1kHz = -1;
    private int leftNum2kHz = -1;
    private int rightNum2kHz = -1;
    private int leftNum3kHz = -1;
    private int rightNum3kHz = -1;
    private int leftNum4kHz = -1;
    private int rightNum4kHz = -1;

    @Override
    public void initView(View root) {
        super.initView(root);
        leftEarBtn = (TextView) root.findViewById(R.id.left_ear_btn);
        rightEarBtn = (TextView) root.findViewById(R.id.right_ear_btn);
        leftEarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In demo mode the ear switches with no connection check. Otherwise, while that
                // ear's device is not connected, a toast is shown and the previous ear stays
                // selected.
                if (isModeDemo){
                    setLeftEar(true);
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                if (WiseBluetoothLe.getInstance().isConnected(leftAddress)) {
                    setLeftEar(true);
                } else {
                    Toast.makeText(getActivity(), R.string.voice_control_not_connect_left_ear, Toast.LENGTH_SHORT).show();
                }
            }
        });

        rightEarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isModeDemo){
                    setLeftEar(false);
                    return;
                }
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (WiseBluetoothLe.getInstance().isConnected(rightAddress)) {
                    setLeftEar(false);
                } else {
                    Toast.makeText(getActivity(), R.string.voice_control_not_connect_right_ear, Toast.LENGTH_SHORT).show();
                }
            }
        });

        tv500Hz = (TextView) root.findViewById(R.id.tv_500_hz);
        sb500Hz = (VerticalSeekBar) root.findViewById(R.id.sb_500_hz);
        sb500Hz.setMax(F_Max);
        // F_Max/2 is 7 by integer division. The setLeftEar call at the end of initView replaces
        // this with the selected ear's stored level if it has one.
        sb500Hz.setProgress(F_Max/2);
        sb500Hz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Left empty, so the label and the device update only when the finger lifts, not while
            // dragging; one byte is sent per release.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The percentage is truncated: level 7 gives 7/15*100 = 46.67, shown as "46%", and
                // level 15 gives "100%".
                tv500Hz.setText((int)(progress*1.0/F_Max*100)+"%");
                // In demo mode the label changes but the level is neither sent nor stored, so
                // switching ears afterwards brings back the earlier stored or midpoint value.
                if (isModeDemo){
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                // isLeft is the inherited field that setLeftEar updates, so the byte goes to
                // whichever ear is highlighted. The level is stored only after sendData returns
                // normally.
                if (isLeft) {
                    // The byte is 0x20 plus the level, so level 7 sends 0x27; setLeftFre and
                    // setRightFre subtract the same 0x20 to decode it.
                    sendData(leftAddress, new byte[]{(byte)(0x20+progress)});
                    leftNum500Hz = progress;
                } else {
                    sendData(rightAddress, new byte[]{(byte)(0x20+progress)});
                    rightNum500Hz = progress;
                }
            }
        });

        tv1kHz = (TextView) root.findViewById(R.id.tv_1k_hz);
        sb1kHz = (VerticalSeekBar) root.findViewById(R.id.sb_1k_hz);
        sb1kHz.setMax(F_Max);
        sb1kHz.setProgress(F_Max/2);
        sb1kHz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                tv1kHz.setText((int)(progress*1.0/F_Max*100)+"%");
                if (isModeDemo){
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (isLeft) {
                    // 1 kHz uses base 0x30, so its levels map to 0x30..0x3F.
                    sendData(leftAddress, new byte[]{(byte)(0x30+progress)});
                    leftNum1kHz = progress;
                } else {
                    sendData(rightAddress, new byte[]{(byte)(0x30+progress)});
                    rightNum1kHz = progress;
                }
            }
        });

        tv2kHz = (TextView) root.findViewById(R.id.tv_2k_hz);
        sb2kHz = (VerticalSeekBar) root.findViewById(R.id.sb_2k_hz);
        sb2kHz.setMax(F_Max);
        sb2kHz.setProgress(F_Max/2);
        sb2kHz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                tv2kHz.setText((int)(progress*1.0/F_Max*100)+"%");
                if (isModeDemo){
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (isLeft) {
                    // 2 kHz uses base 0x70, not 0x40, because the bases are not in frequency order
                    // (3 kHz 0x50, 4 kHz 0x60). setLeftFre and setRightFre must subtract the same
                    // bases.
                    sendData(leftAddress, new byte[]{(byte)(0x70+progress)});
                    leftNum2kHz = progress;
                } else {
                    sendData(rightAddress, new byte[]{(byte)(0x70+progress)});
                    rightNum2kHz = progress;
                }
            }
        });

        tv3kHz = (TextView) root.findViewById(R.id.tv_3k_hz);
        sb3kHz = (VerticalSeekBar) root.findViewById(R.id.sb_3k_hz);
        sb3kHz.setMax(F_Max);
        sb3kHz.setProgress(F_Max/2);
        sb3kHz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                tv3kHz.setText((int)(progress*1.0/F_Max*100)+"%");
                if (isModeDemo){
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (isLeft) {
                    // 3 kHz uses base 0x50, so level 15 sends 0x5F.
                    sendData(leftAddress, new byte[]{(byte)(0x50+progress)});
                    leftNum3kHz = progress;
                } else {
                    sendData(rightAddress, new byte[]{(byte)(0x50+progress)});
                    rightNum3kHz = progress;
                }
            }
        });

        tv4kHz = (TextView) root.findViewById(R.id.tv_4k_hz);
        sb4kHz = (VerticalSeekBar) root.findViewById(R.id.sb_4k_hz);
        sb4kHz.setMax(F_Max);
        sb4kHz.setProgress(F_Max/2);
        sb4kHz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                tv4kHz.setText((int)(progress*1.0/F_Max*100)+"%");
                if (isModeDemo){
                    return;
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (isLeft) {
                    // 4 kHz uses base 0x60, so level 0 sends 0x60 and level 15 sends 0x6F.
                    sendData(leftAddress, new byte[]{(byte)(0x60+progress)});
                    leftNum4kHz = progress;
                } else {
                    sendData(rightAddress, new byte[]{(byte)(0x60+progress)});
                    rightNum4kHz = progress;
                }
            }
        });

        // Brings the ear labels and all five bars in line with the inherited isLeft value,
        // replacing the midpoint defaults set above when levels are already stored.
        setLeftEar(isLeft);
    }

    /**
     * Switches the selected ear and reloads the five bars from that ear's stored levels. A stored
     * level of 0 or more is restored; anything else puts the bar back at the midpoint, F_Max/2.
     */
    private void setLeftEar(boolean isLeft) {
        // The parameter shadows the inherited field, so this assignment is what later bar releases
        // read to choose the target device.
        this.isLeft = isLeft;
        if (isLeft){
            leftEarBtn.setBackgroundResource(R.drawable.btn_bg_green);
            rightEarBtn.setBackgroundResource(R.drawable.set_list_item_bg);
            if (leftNum500Hz>=0){
                sb500Hz.setProgress(leftNum500Hz);
                tv500Hz.setText((int)(leftNum500Hz*1.0/F_Max*100)+"%");
            }else{
                sb500Hz.setProgress(F_Max/2);
                // The midpoint label uses the same formula: 7*1.0/15*100 = 46.67, shown as "46%".
                tv500Hz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }
            if (leftNum1kHz>=0){
                sb1kHz.setProgress(leftNum1kHz);
                tv1kHz.setText((int)(leftNum1kHz*1.0/F_Max*100)+"%");
            }else{
                sb1kHz.setProgress(F_Max/2);
                tv1kHz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }

            if (leftNum2kHz>=0){
                sb2kHz.setProgress(leftNum2kHz);
                tv2kHz.setText((int)(leftNum2kHz*1.0/F_Max*100)+"%");
            }else{
                sb2kHz.setProgress(F_Max/2);
                tv2kHz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }

            if (leftNum3kHz>=0){
                sb3kHz.setProgress(leftNum3kHz);
                tv3kHz.setText((int)(leftNum3kHz*1.0/F_Max*100)+"%");
            }else{
                sb3kHz.setProgress(F_Max/2);
                tv3kHz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }

            if (leftNum4kHz>=0){
                sb4kHz.setProgress(leftNum4kHz);
                tv4kHz.setText((int)(leftNum4kHz*1.0/F_Max*100)+"%");
            }else{
                sb4kHz.setProgress(F_Max/2);
                tv4kHz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }

        }else{
            // The right ear follows the same restore-or-midpoint rule, using the right-ear fields.
            rightEarBtn.setBackgroundResource(R.drawable.btn_bg_green);
            leftEarBtn.setBackgroundResource(R.drawable.set_list_item_bg);

            if (rightNum500Hz>=0){
                sb500Hz.setProgress(rightNum500Hz);
                tv500Hz.setText((int)(rightNum500Hz*1.0/F_Max*100)+"%");
            }else{
                sb500Hz.setProgress(F_Max/2);
                tv500Hz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }

            if (rightNum1kHz>=0){
                sb1kHz.setProgress(rightNum1kHz);
                tv1kHz.setText((int)(rightNum1kHz*1.0/F_Max*100)+"%");
            }else{
                sb1kHz.setProgress(F_Max/2);
                tv1kHz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }

            if (rightNum2kHz>=0){
                sb2kHz.setProgress(rightNum2kHz);
                tv2kHz.setText((int)(rightNum2kHz*1.0/F_Max*100)+"%");
            }else{
                sb2kHz.setProgress(F_Max/2);
                tv2kHz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }

            if (rightNum3kHz>=0){
                sb3kHz.setProgress(rightNum3kHz);
                tv3kHz.setText((int)(rightNum3kHz*1.0/F_Max*100)+"%");
            }else{
                sb3kHz.setProgress(F_Max/2);
                tv3kHz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }

            if (rightNum4kHz>=0){
                sb4kHz.setProgress(rightNum4kHz);
                tv4kHz.setText((int)(rightNum4kHz*1.0/F_Max*100)+"%");
            }else{
                sb4kHz.setProgress(F_Max/2);
                tv4kHz.setText((int)(F_Max/2*1.0/F_Max*100)+"%");
            }
        }
    }

    /**
     * Decodes five device bytes into left-ear levels by subtracting each band's base, then selects
     * and redisplays the left ear. For example, 0x27 at 500 Hz gives 0x27 - 0x20 = 7. The & 0xff
     * keeps bytes of 0x80 and above positive: 0x85 becomes 133 rather than -123. A byte below its
     * base, such as 0x1F for 500 Hz, gives -1, and that band is shown at the midpoint.
     */
    public void setLeftFre(byte fre500Hz,byte fre1kHz,byte fre2kHz,byte fre3kHz,byte fre4kHz){
        leftNum500Hz = (fre500Hz&0xff) - 0x20;
        leftNum1kHz = (fre1kHz&0xff) - 0x30;
        leftNum2kHz = (fre2kHz&0xff) - 0x70;
        leftNum3kHz = (fre3kHz&0xff) - 0x50;
        leftNum4kHz = (fre4kHz&0xff) - 0x60;
        setLeftEar(true);
    }

    /**
     * Decodes the same way for the right ear and switches the selection to the right ear. Calling
     * setLeftFre and then setRightFre therefore leaves the right ear showing, with both ears'
     * levels stored.
     */
    public void setRightFre(byte fre500Hz,byte fre1kHz,byte fre2kHz,byte fre3kHz,byte fre4kHz){
        rightNum500Hz = (fre500Hz&0xff) - 0x20;
        rightNum1kHz = (fre1kHz&0xff) - 0x30;
        rightNum2kHz = (fre2kHz&0xff) - 0x70;
        rightNum3kHz = (fre3kHz&0xff) - 0x50;
        rightNum4kHz = (fre4kHz&0xff) - 0x60;
        setLeftEar(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vc_spectrum;
    }
}
