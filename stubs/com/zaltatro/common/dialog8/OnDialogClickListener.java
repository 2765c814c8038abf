/* Stand-in for the host dialog's button listener. */
package com.zaltatro.common.dialog8;

public interface OnDialogClickListener {
    void onPositiveClick();

    void onNegativeClick();

    void onOptionClick(DialogOption option);
}
