/*
 * Holds a test's outcome: either a single string value or a list, plus a boolean flag that every
 * constructor shown sets to false.
 */
package net.ixletro.android.tasker;

import java.util.List;

public final class TestResult {
    String value;
    List list;
    boolean flag;

    public TestResult() {
        this.value = null;
        this.list = null;
        this.flag = false;
    }

    public TestResult(final String value) {
        this.value = value;
        this.list = null;
        this.flag = false;
    }

    public TestResult(final List list) {
        this.value = null;
        this.list = list;
        this.flag = false;
    }
}
