/*
 * Robolectric tests that pin how NrStateReader reads NR data from a ServiceState. Each test builds
 * registration entries with the helpers, adds them to a ServiceState and checks the reader's
 * nullable Integer result. The null-case test lowers SDK_INT, so it must build its own reader
 * afterwards, because BuildInfo samples the level only in its constructor.
 */
package telephony.nr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Build;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;

import device.BuildInfo;
import logging.ErrorLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NrStateReaderTest {

    /**
     * Shared reader, built before any test changes SDK_INT, so it sees the runner's default SDK
     * level.
     */
    private final NrStateReader reader = new NrStateReader(new BuildInfo(), new ErrorLogger(), 0);

    /**
     * Every entry is home-registered, so entries differ only in transport, domain and NR state.
     */
    private static NetworkRegistrationInfo entry(int transportType, int domain, int nrState) {
        NetworkRegistrationInfo info = new NetworkRegistrationInfo.Builder()
                .setTransportType(transportType)
                .setDomain(domain)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .build();
        // The NR state is set on the built entry, not through the builder.
        info.setNrState(nrState);
        return info;
    }

    private static NetworkRegistrationInfo wwanPs(int nrState) {
        return entry(AccessNetworkConstants.TRANSPORT_TYPE_WWAN, NetworkRegistrationInfo.DOMAIN_PS, nrState);
    }

    @Test
    public void readsNrFrequencyRangeThroughTheParcel() {
        ServiceState state = new ServiceState();
        state.addNetworkRegistrationInfo(wwanPs(NetworkRegistrationInfo.NR_STATE_CONNECTED));
        state.setNrFrequencyRange(ServiceState.FREQUENCY_RANGE_MMWAVE);

        assertEquals(Integer.valueOf(ServiceState.FREQUENCY_RANGE_MMWAVE), reader.getNrFrequencyRange2(state));
        // A null ServiceState yields null rather than throwing.
        assertNull(reader.getNrFrequencyRange2(null));
    }

    @Test
    public void readsNrStateOfTheFirstWwanPsEntry() {
        ServiceState state = new ServiceState();
        // The WLAN PS and WWAN CS entries come first, so a CONNECTED result shows both are
        // skipped.
        state.addNetworkRegistrationInfo(entry(AccessNetworkConstants.TRANSPORT_TYPE_WLAN,
                NetworkRegistrationInfo.DOMAIN_PS, NetworkRegistrationInfo.NR_STATE_RESTRICTED));
        state.addNetworkRegistrationInfo(entry(AccessNetworkConstants.TRANSPORT_TYPE_WWAN,
                NetworkRegistrationInfo.DOMAIN_CS, NetworkRegistrationInfo.NR_STATE_NOT_RESTRICTED));
        state.addNetworkRegistrationInfo(wwanPs(NetworkRegistrationInfo.NR_STATE_CONNECTED));

        assertEquals(Integer.valueOf(NetworkRegistrationInfo.NR_STATE_CONNECTED), reader.getNrState2(state));
    }

    @Test
    public void nrStateIsNullWithoutStateEntryOrRetry() {
        assertNull(reader.getNrState2(null));

        ServiceState noWwanPs = new ServiceState();
        noWwanPs.addNetworkRegistrationInfo(entry(AccessNetworkConstants.TRANSPORT_TYPE_WWAN,
                NetworkRegistrationInfo.DOMAIN_CS, NetworkRegistrationInfo.NR_STATE_CONNECTED));
        assertNull(reader.getNrState2(noWwanPs));

        // Lowers SDK_INT to S_V2 before oldReader is constructed; the shared reader keeps the
        // level it captured earlier.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        NrStateReader oldReader = new NrStateReader(new BuildInfo(), new ErrorLogger(), 0);
        ServiceState state = new ServiceState();
        state.addNetworkRegistrationInfo(wwanPs(NetworkRegistrationInfo.NR_STATE_CONNECTED));
        // At this SDK level even a valid WWAN PS entry yields null.
        assertNull(oldReader.getNrState2(state));
        // The failure must pass through ErrorLogger.logException, whose entry under the
        // ErrorLogger tag carries the exception.
        assertNotNull(ShadowLog.getLogsForTag("ErrorLogger").get(0).throwable);
    }

    @Test
    public void parsesNrStateOfOneEntry() {
        // parseNrState is called on a single entry directly, and only with true as its second
        // argument.
        assertEquals(Integer.valueOf(NetworkRegistrationInfo.NR_STATE_CONNECTED),
                reader.parseNrState(wwanPs(NetworkRegistrationInfo.NR_STATE_CONNECTED), true));
    }
}
