/*
 * Shows a modal loading dialog with a message. The message text and an optional pixel size are
 * kept in the fragment's arguments Bundle, so they survive fragment recreation. A caller builds
 * the fragment with getInstance, may attach a CancelListener, and then shows it. onCreateDialog
 * removes the title bar, onCreateView and onViewCreated inflate the layout and fill in the text,
 * and onResume sizes the window from dimension resources. When the dialog is dismissed, for any
 * reason, the listener fires once and is then released.
 */
package com.quatatra.dafyomi.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quatatra.dafyomi.R;

public class LoadingDialogFragment extends DialogFragment {

    public static final String TAG = LoadingDialogFragment.class.getSimpleName();

    private static final String ARG_TEXT_KEY = "com.quatatra.dafyomi.utils.LoadingDialogFragment.arg_text";
    private static final String ARG_TEXT_SIZE_PX_KEY = "com.quatatra.dafyomi.utils.LoadingDialogFragment.arg_text_size_px";

    /**
     * A textSizePx of zero or less leaves the size key out of the Bundle, so onViewCreated uses
     * the default dimension instead. For example, 0 gives the default size, while 42f gives 42
     * pixels.
     */
    public static LoadingDialogFragment getInstance(String text, float textSizePx) {
        Bundle args = new Bundle();
        args.putString(ARG_TEXT_KEY, text);
        if (textSizePx > 0) {
            args.putFloat(ARG_TEXT_SIZE_PX_KEY, textSizePx);
        }

        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
        loadingDialogFragment.setArguments(args);

        return loadingDialogFragment;
    }

    /**
     * Kept only in this instance field and not in the arguments, so it is not restored when the
     * system recreates the fragment.
     */
    private CancelListener cancelListener;

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loading_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            TextView dialogTxt = view.findViewById(R.id.loading_dialog_text);

            float defaultTxtSizePx = getResources().getDimension(R.dimen.loading_text_size_default);
            // The size is applied in raw pixels, which matches both the stored argument and the
            // value returned by getDimension.
            dialogTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, args.getFloat(ARG_TEXT_SIZE_PX_KEY, defaultTxtSizePx));

            // If no text argument was stored, a fixed placeholder string is shown.
            dialogTxt.setText(args.getString(ARG_TEXT_KEY, "NOP"));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // The window feature must be requested before content is set on the dialog, and that
            // happens only after onCreateDialog returns.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and reapplies the fixed pixel width and height from resources to
        // the dialog window.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.loading_dialog_width);
            params.height = getResources().getDimensionPixelSize(R.dimen.loading_dialog_height);
            window.setAttributes(params);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Clearing the field after the call means the callback fires at most once, even if
        // onDismiss runs again.
        if (cancelListener != null) {
            cancelListener.onLoadingCanceled();
            cancelListener = null;
        }
    }

    public interface CancelListener {
        void onLoadingCanceled();
    }
}
