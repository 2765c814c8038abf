/* Stand-in for the host's File subclass (also called KGFile). */
package com.zaltatro.common.utils;

import java.io.File;

public class ExtFile extends File {

    public ExtFile(String path) {
        super(path);
    }
}
