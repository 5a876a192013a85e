/*
 * Runs as a manual check and asserts nothing: tid defaults to 1, subject and message default to
 * empty, and the returned code is printed.
 */
package com.lenovo.discuz.advise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Posts the system properties tid, subject and message to advise.url; see the README. */
@RunWith(RobolectricTestRunner.class)
public class PostAdviseExample {
    @Test
    public void post() {
        int code = DiscuzAdvisetoGo.postAdvise(Integer.getInteger("tid", 1),
                System.getProperty("subject", ""), System.getProperty("message", ""));
        System.out.println("postAdvise returned " + code);
    }
}
