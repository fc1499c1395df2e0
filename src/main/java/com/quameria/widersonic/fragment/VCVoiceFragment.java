/*
 * Shows two vertical sliders for left and right ear volume (levels 0 to 15) and sends each level a
 * user releases to the matching Bluetooth LE device as one byte, 16 plus the level. A link toggle,
 * when on, copies a change on one side to the other slider and sends the same byte to the other
 * device too. The link starts on only if both devices are connected when the view is built, and
 * setBarEnable then disables the slider of any unconnected side. setLeftVoice and setRightVoice
 * decode a byte in the same encoding and show it. With the inherited isModeDemo flag set, labels
 * still update but nothing is sent.
 */
package com.quameria.widersonic.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quameria.widersonic.R;
import com.quameria.widersonic.WidersonicApplication;
import com.quameria.widersonic.widget.VerticalSeekBar;
import com.wise.ble.WiseBluetoothLe;

public class VCVoiceFragment extends BaseFragment {
    /**
     * Slider maximum, so levels run 0 to 15, sent bytes run 16 to 31, and the label shows level *
     * 100 / 15 truncated.
     */
    private  static final int Voice_Max = 15;

    private ImageView linkImg;
    private RelativeLayout linkBtn;

    private TextView tvLeftEar;
    private VerticalSeekBar sbLeftEar;
    private TextView tvRightEar;
    private VerticalSeekBar sbRightEar;

    /**
     * Last level the user released on each side; mirroring and setLeftVoice/setRightVoice move the
     * sliders without changing these fields.
     */
    private int leftEar = 0;
    private int rightEar = 0;

    private boolean isBind;//两个设备是否绑定

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vc_voice;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        linkImg = view.findViewById(R.id.img_link);
        linkBtn = view.findViewById(R.id.layout_link);
        linkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In demo mode the toggle does nothing, not even change its look.
                if(isModeDemo){
                    return;
                }
                // Turning the link on needs both ears connected; turning it off needs no check.
                if(!isBind) {
                    String leftDeviceAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                    String rightDeviceAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                    boolean isLeftConnected = WiseBluetoothLe.getInstance().isConnected(leftDeviceAddress);
                    boolean isRightConnected = WiseBluetoothLe.getInstance().isConnected(rightDeviceAddress);
                    if(!isLeftConnected || !isRightConnected){
                        Toast.makeText(getActivity(), R.string.voice_control_not_connect_left_and_right_ear, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                setBind(!isBind);
            }
        });
        tvLeftEar = view.findViewById(R.id.tv_left_ear);

        sbLeftEar = view.findViewById(R.id.sb_left_ear);
        sbLeftEar.setMax(Voice_Max);

        // Both sliders start at level 7, but the percent labels are not set here.
        sbLeftEar.setProgress(7);
        sbLeftEar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Work is done only on release, so one drag sends a single byte rather than one
                // per progress step.
                leftEar = seekBar.getProgress();
                // Example: level 7 gives 7 / 15 = 0.4667, times 100 = 46.67, cast to 46; level 15
                // gives 100.
                int percentage = (int)(leftEar  * 1.0 / Voice_Max * 100);

                tvLeftEar.setText(percentage + "%");

                // The label is set before this check, so demo mode still shows the percentage.
                if(isModeDemo){
                    return;
                }

                String leftDeviceAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightDeviceAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (WiseBluetoothLe.getInstance().isConnected(leftDeviceAddress)) {
                    // Encodes the level as 16 plus the level, e.g. 7 becomes 23; the largest, 31,
                    // still fits a positive byte.
                    byte[] data = {(byte)(16 + leftEar)};
                    sendData(leftDeviceAddress, data);
                }

                // When linked, the right side is moved and sent the same byte only if the right
                // device is connected; setProgress from code does not fire onStopTrackingTouch, so
                // this does not echo back.
                if(isBind) {
                    if (WiseBluetoothLe.getInstance().isConnected(rightDeviceAddress)) {
                        sbRightEar.setProgress(leftEar);
                        tvRightEar.setText(percentage + "%");

                        byte[] data = {(byte)(16 + leftEar)};
                        sendData(rightDeviceAddress, data);
                    }
                }
            }
        });
        tvRightEar = view.findViewById(R.id.tv_right_ear);
        sbRightEar = view.findViewById(R.id.sb_right_ear);
        sbRightEar.setMax(Voice_Max);
        sbRightEar.setProgress(7);
        sbRightEar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                rightEar = seekBar.getProgress();
                int percentage = (int)(rightEar  * 1.0 / Voice_Max * 100);

                tvRightEar.setText(percentage + "%");

                if(isModeDemo){
                    return;
                }

                String leftDeviceAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightDeviceAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                // Mirror of the left listener: the right level goes to the right device, and when
                // linked also to the left device, which is sent before its slider is moved.
                if (WiseBluetoothLe.getInstance().isConnected(rightDeviceAddress)) {
                    byte[] data = {(byte)(16 + rightEar)};
                    sendData(rightDeviceAddress, data);
                }
                if(isBind) {
                    if (WiseBluetoothLe.getInstance().isConnected(leftDeviceAddress)) {
                        byte[] data = {(byte)(16 + rightEar)};
                        sendData(leftDeviceAddress, data);

                        sbLeftEar.setProgress(rightEar);
                        tvLeftEar.setText(percentage + "%");
                    }
                }
            }
        });

        String leftDeviceAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
        String rightDeviceAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
        // The link starts on only when both devices are connected right now.
        boolean state = WiseBluetoothLe.getInstance().isConnected(leftDeviceAddress) && WiseBluetoothLe.getInstance().isConnected(rightDeviceAddress);

        setBind(state);
        // Must run after the listeners are set, since it may disable either slider.
        setBarEnable();
    }

    /**
     * Enables each slider only if its own device is connected and swaps in the matching progress
     * drawable; in demo mode it returns and leaves the sliders as they are.
     */
    private void setBarEnable(){
        if(isModeDemo){
            return;
        }
        String leftDeviceAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
        String rightDeviceAddress = WidersonicApplication.shareInstance().rightDeviceAddress();

        if(!WiseBluetoothLe.getInstance().isConnected(leftDeviceAddress)) {
            sbLeftEar.setEnabled(false);
            sbLeftEar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_progress_disable_drawable));
        } else {
            sbLeftEar.setEnabled(true);
            sbLeftEar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_progress_drawable));
        }

        if(!WiseBluetoothLe.getInstance().isConnected(rightDeviceAddress)) {
            sbRightEar.setEnabled(false);
            sbRightEar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_progress_disable_drawable));
        } else {
            sbRightEar.setEnabled(true);
            sbRightEar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_progress_drawable));
        }
    }

    /**
     * Stores the link flag and shows it by switching the button background and link or unlink
     * icon.
     */
    private void setBind(boolean isBind){
        this.isBind = isBind;
        if(isBind) {
            linkBtn.setBackgroundResource(R.drawable.btn_bg_green);
            linkImg.setImageResource(R.mipmap.icon_link);
        } else {
            linkBtn.setBackgroundResource(R.drawable.set_list_item_bg);
            linkImg.setImageResource(R.mipmap.icon_unlink);
        }
    }

    /**
     * Reverses the send encoding: the byte is read unsigned and 16 is taken off, e.g. 31 gives
     * level 15 and 100%; nothing is sent and leftEar is not changed.
     */
    public void setLeftVoice(byte voice){
        int le = (voice & 0xFF) - 16;

        sbLeftEar.setProgress(le);
        int percentage = (int)(le * 1.0 / Voice_Max * 100);
        tvLeftEar.setText(percentage + "%");
    }

    public void setRightVoice(byte voice){
        int re = (voice & 0xFF) - 16;

        sbRightEar.setProgress(re);
        int percentage = (int)(re * 1.0 / Voice_Max * 100);
        tvRightEar.setText(percentage + "%");
    }

}
