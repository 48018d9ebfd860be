/*
 * Shows a titled list dialog of sort choices and passes the chosen sort code to the host activity.
 * onAttach casts the host to SortDialogListener, and fails at once with a ClassCastException
 * naming the activity if the host does not implement it. onCreateDialog builds the list from
 * R.array.sort_options. Its click handler turns the tapped position into a DictionaryHelper order
 * constant and then calls OnSortOptionClick.
 */
package com.talvatra.cantoneasy.mobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;

public class SortDialogFragment extends DialogFragment {
    public interface SortDialogListener {
        void OnSortOptionClick(int sortOption);
    }

    /**
     * Set in onAttach and stays null until then, so the click handler checks it before use.
     */
    SortDialogListener mSortDialogListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A direct cast rather than an instanceof test, so the rethrown exception can carry
            // the activity's name in its message.
            this.mSortDialogListener = (SortDialogListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(
                activity.toString() + " must implement SortDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.pick_sort)
            .setItems(R.array.sort_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    int sortOrder;

                    // Convert position to sort option
                    // TODO Don't hard-code this
                    switch (which) {
                        // List positions map to character, romanisation, frequency and date added,
                        // so radical and stroke order is skipped; reordering R.array.sort_options
                        // changes which code each label sends.
                        case 0:
                            sortOrder = DictionaryHelper.ORDER_BY_CHARACTER;
                            break;
                        case 1:
                            sortOrder = DictionaryHelper.ORDER_BY_ROMANISATION;
                            break;
                        case 2:
                            sortOrder = DictionaryHelper.ORDER_BY_FREQUENCY;
                            break;
                        case 3:
                            sortOrder = DictionaryHelper.ORDER_BY_DATE_ADDED;
                            break;
                        default:
                            // Any position past 3 gives -1, which the check below reads as no
                            // choice. For example, a fifth label at position 4 closes the dialog
                            // without telling the listener anything.
                            sortOrder = -1;
                            break;
                    }

                    // Both conditions must hold: a known position and an attached listener.
                    // Otherwise the tap only dismisses the dialog.
                    if (sortOrder != -1 && mSortDialogListener != null) {
                        // Communicate result back to the containing activity
                        mSortDialogListener.OnSortOptionClick(sortOrder);
                    }
                }
            });

        return builder.create();
    }
}
