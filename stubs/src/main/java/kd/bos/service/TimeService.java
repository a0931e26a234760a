/*
 * Stand-in for the platform's TimeService: the current server time.
 */
package kd.bos.service;

import java.util.Date;

public class TimeService {

    public Date now() {
        return new Date();
    }
}
