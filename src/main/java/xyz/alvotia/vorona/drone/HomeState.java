/*
 * Holds the return-home state and reason and the home coordinates. A value of 500 marks a location
 * not yet received, since no real latitude reaches it.
 */
package xyz.alvotia.vorona.drone;

import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM;
import com.parrot.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM;

public class HomeState {
    public ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM state;
    public ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM reason;

    public double latitude = 500;
    public double longitude = 500;
    public double altitude = 500;

    public boolean isValidLocation() {
        // Only latitude is checked, and Double.compare tests exact equality with 500.0, so any
        // other latitude counts as valid.
        return Double.compare(latitude, 500.0) != 0;
    }
}
