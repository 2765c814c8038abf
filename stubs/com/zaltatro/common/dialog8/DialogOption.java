/* Stand-in for an extra option of a host dialog (the module only names the type). */
package com.zaltatro.common.dialog8;

public class DialogOption {
}
