/*
 * Common fragment base. Its onCreateView only defers to Fragment, which returns no view here
 * because no layout id is passed, so subclasses must supply their own.
 */
package com.prinetro.style_transfer.moudle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
