/*
 * Reads NR values from a ServiceState or a NetworkRegistrationInfo by writing the object to a
 * Parcel and reading its fields back in order, keeping only one of them. getNrState2 finds the
 * first WWAN registration in the packet-switched domain and passes it to parseNrState. If that
 * first parse throws, it tries again with one extra int skipped, but only on API 33 and above.
 * getNrFrequencyRange2 walks the ServiceState parcel in the same way. Every result depends on
 * reading fields in exactly the order they were written.
 */
package telephony.nr;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentity;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;

import device.BuildInfo;
import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class NrStateReader {

    /**
     * Its sdkVersion decides whether getNrState2 makes its second parse attempt.
     */
    public final BuildInfo buildInfo;
    public final ErrorLogger logger;

    /**
     * Every value of mode stores the same buildInfo and logger.
     */
    public NrStateReader(BuildInfo buildInfo, ErrorLogger logger, int mode) {
        if (mode != 1) {
            this.buildInfo = buildInfo;
            this.logger = logger;
            return;
        }
        this.buildInfo = buildInfo;
        this.logger = logger;
    }

    public Integer getNrFrequencyRange2(ServiceState serviceState) {
        Integer nrFrequencyRange = null;
        if (serviceState == null) {
            return null;
        }
        // Walk the parcelled ServiceState up to the NR frequency range value
        Parcel parcel = Parcel.obtain();
        try {
            serviceState.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            // Rewinds the parcel so that the reads start at its first field.
            parcel.setDataPosition(0);
            // Skips two ints, three strings and ten ints in turn; each read moves the position
            // forward, so adding or dropping one shifts every later value.
            parcel.readInt();
            parcel.readInt();
            parcel.readString();
            parcel.readString();
            parcel.readString();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            List<NetworkRegistrationInfo> networkRegistrationInfoList = serviceState.getNetworkRegistrationInfoList();
            synchronized (networkRegistrationInfoList) {
                // The list has to be read through so that the reads after it line up.
                parcel.readList(networkRegistrationInfoList, NetworkRegistrationInfo.class.getClassLoader());
            }
            parcel.readInt();
            parcel.createIntArray();
            // After one more int and an int array, this int is taken as the frequency range; the
            // reads after it do not change the result.
            nrFrequencyRange = parcel.readInt();
            parcel.readString();
            parcel.readString();
            parcel.readBoolean();
            parcel.readBoolean();
        } catch (Exception ex) {
            // IGNORE
        } finally {
            parcel.recycle();
        }
        // Stays null if any read above throws.
        return nrFrequencyRange;
    }

    /**
     * Reads the NR state from the parcelled form of the given registration info.
     *
     * @param android13 whether one additional int field precedes the NR state
     */
    public Integer parseNrState(NetworkRegistrationInfo info, boolean android13) {
        Integer nrState;
        Parcel p = Parcel.obtain();
        // Exceptions reach the caller, and the finally block still recycles the parcel.
        try {
            info.writeToParcel(p, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            p.setDataPosition(0);
            p.readInt();
            p.readInt();
            p.readInt();
            // When false, six ints come before the boolean; when true, there are seven.
            if (android13) {
                p.readInt();
            }
            p.readInt();
            p.readInt();
            p.readInt();
            p.readBoolean();
            // The list and the three parcelables are read only to move past them.
            p.readList(new ArrayList<>(), Integer.class.getClassLoader());
            p.readParcelable(CellIdentity.class.getClassLoader());
            p.readParcelable(Object.class.getClassLoader());
            p.readParcelable(Object.class.getClassLoader());
            nrState = p.readInt();
            p.readString();
        } finally {
            p.recycle();
        }
        return nrState;
    }

    public Integer getNrState2(ServiceState serviceState) {
        Integer nrState = null;
        if (serviceState == null) {
            return null;
        }
        List<NetworkRegistrationInfo> networkRegistrationInfoList = serviceState.getNetworkRegistrationInfoList();
        // The break at the end of the match means that only the first matching entry is parsed.
        for (NetworkRegistrationInfo info : networkRegistrationInfoList) {
            if (info.getTransportType() == AccessNetworkConstants.TRANSPORT_TYPE_WWAN &&
                    (info.getDomain() & NetworkRegistrationInfo.DOMAIN_PS) != 0) {
                try {
                    nrState = parseNrState(info, false);
                } catch (Exception e) {
                    logger.logException(e);
                    if (buildInfo.sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                        // on API 33+ retry with one extra field skipped
                        try {
                            nrState = parseNrState(info, true);
                        } catch (Exception e1) {
                            logger.logException(e1);
                        }
                    }
                }
                break;
            }
        }
        // Null if no entry matches, or if the parse fails and there is no successful retry.
        return nrState;

    }
}
