/*
 * Shows a fixed layout; getLayoutId is its only code.
 */
package com.quameria.widersonic.fragment;

import com.quameria.widersonic.R;

public class VCOtherFragment extends BaseFragment{
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vc_other;
    }
}
