/*
 * Connects the stored account on the remote licensing service to the local license manager. Each
 * public entry point reads the persisted BonfireAccount, opens a BonfireCommunication session,
 * fetches licensing info per system, drops serial numbers the local license manager does not
 * accept, and closes the session in a finally block. Once the account has a system id, the serial
 * numbers, maintenance end date and subscription flag for that system are installed through
 * LicenseManagerImpl. Account state is shared only through BonfireAccountStorage, so setAccount or
 * setSystemIdForAccount must store a system id before getLicensingInfoAndActivate can do remote
 * work.
 */
package dalveza.portfolio.admin.server.bonfire;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.DalvezaSystemDescription;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.LicensingInfo;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bonfire {
    private static final Logger log = LoggerFactory.getLogger(Bonfire.class);

    public static String getAccountName() throws DamEspException {
        BonfireAccount account = BonfireAccountStorage.retrieveAccount();
        return account.getAccountName();
    }

    /**
     * Checks the credentials by authenticating, then keeps only systems that still have serial
     * numbers after filtering. With exactly one such system its id is stored and its licenses
     * activated at once. With several, the account is persisted without a system id so the caller
     * can choose one through getSystemsForAccount and setSystemIdForAccount. The "none found"
     * exception thrown inside the try is also caught below and passed through
     * damEspExceptionForException.
     */
    public static void setAccount(String username, String password) throws DamEspException {
        BonfireAccount account = new BonfireAccount(username, password, null);
        BonfireCommunication comm = new BonfireCommunication(account);
        try {
            comm.authenticate();
            List<String> systemIds = comm.getSystemIds();
            Map<String, LicensingInfo> systemIdMapLicensingInfo = new HashMap<>();
            if(systemIds != null) {
                 for (String systemId: systemIds) {
                     LicensingInfo licensingInfo = getLicensingInfo(comm, systemId);
                     if(!licensingInfo.getSerialNumbers().isEmpty()) {
                         systemIdMapLicensingInfo.put(systemId, licensingInfo);
                     }
                 }
            }
            if (systemIdMapLicensingInfo.isEmpty()) {
                throw new DamEspException(FaultCode.ItemNotFound,
                        "No licensed systems found in the Dalveza account");
            } else if (systemIdMapLicensingInfo.keySet().size() == 1) {
                // The key set holds exactly one id here, so element 0 is that id. It is set on the
                // same account object passed to the constructor.
                comm.getAccount().setSystemId((String) (systemIdMapLicensingInfo.keySet().toArray()[0]));
                setAccountAndSystemId(comm);
            } else { // more than one system id
                // persist account without a system id and let user choose which one to use
                // later
                BonfireAccountStorage.persistAccount(account);
            }
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        } finally {
            // Runs on success and on failure. It does nothing when no session token was received,
            // for example when authenticate failed.
            comm.logout();
        }
    }

    /**
     * Systems whose serial numbers are all filtered out are omitted, so the list can be empty even
     * when the account has systems.
     */
    public static List<DalvezaSystemDescription> getSystemsForAccount() throws Exception {
        BonfireAccount account = BonfireAccountStorage.retrieveAccount();
        if (account == null) {
            throw new DamEspException(FaultCode.InvalidCredentials, "No Dalveza account found");
        }

        BonfireCommunication comm = new BonfireCommunication(account);
        // Authentication happens before the try, so a failed login skips logout.
        comm.authenticate();
        List<DalvezaSystemDescription> systemDescriptions = new ArrayList<>();
        try {
            List<String> systemIds = comm.getSystemIds();
            for (String systemId : systemIds) {
                LicensingInfo licensingInfo = getLicensingInfo(comm, systemId);
                if(!licensingInfo.getSerialNumbers().isEmpty()) {
                    systemDescriptions.add(new DalvezaSystemDescription(systemId, licensingInfo));
                }
             }
        } finally {
            comm.logout();
        }
        return systemDescriptions;
    }

    /**
     * Only ids returned by the service for the stored account are accepted; any other id raises an
     * InvalidCredentials fault.
     */
    public static void setSystemIdForAccount(String systemId) throws Exception {
        BonfireAccount account = BonfireAccountStorage.retrieveAccount();
        if (account == null) {
            throw new DamEspException(FaultCode.InvalidCredentials, "No Dalveza account found");
        }

        BonfireCommunication comm = new BonfireCommunication(account);
        comm.authenticate();
        try {
            List<String> systemIds = comm.getSystemIds();
            if (systemIds.contains(systemId)) {
                comm.getAccount().setSystemId(systemId);
                setAccountAndSystemId(comm);
            } else {
                throw new DamEspException(FaultCode.InvalidCredentials,
                    "SystemId not found for Dalveza account");
            }
        } finally {
            comm.logout();
        }
    }

    /**
     * The stored account is cleared first. Every installed license is then removed by passing the
     * current serials as the old set, an empty list as the new set, no maintenance date and a
     * non-subscription flag.
     */
    public static void clearAccount() throws DamEspException {
        BonfireAccountStorage.clearAccount();
        LicenseManagerIF lm = LicenseManagerImpl.getInstance();
        try {
            List<String> sns = licensesToSerialNumbers(lm.getLicenses());
            lm.setSerialNumbers(sns, new ArrayList<>(), null, false);
        } catch (SerialNumberException e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * Returns an empty LicensingInfo without contacting the service when no account is stored or
     * the account does not report itself complete.
     */
    public static LicensingInfo getLicensingInfoAndActivate() throws Exception {
        BonfireAccount account = BonfireAccountStorage.retrieveAccount();
        LicensingInfo result = new LicensingInfo();
        if (null != account && account.isComplete()) {
            BonfireCommunication comm = new BonfireCommunication(account);
            comm.authenticate();
            try {
                result = _getLicensingInfoAndActivate(comm);
            } finally {
                comm.logout();
            }
        }
        return result;
    }

    private static LicensingInfo getLicensingInfo(BonfireCommunication comm, String systemId) throws Exception {
        LicensingInfo result = comm.getLicensingInfo(systemId);
        if(result != null) {
            removeInvalidLicenses(result);
        }
        return result;
    }

    /**
     * A serial number is kept only if it parses as a License whose product id the manager knows
     * and whose version it accepts. Any exception drops it, so serials [A, B] where B fails to
     * parse become [A]. The list on info is replaced.
     */
    private static void removeInvalidLicenses(LicensingInfo info) {
        LicenseManagerIF lm = LicenseManagerImpl.getInstance();
        info.setSerialNumbers(info.getSerialNumbers().stream().filter(s -> {
            try {
                License license = new License(s);
                return lm.isKnownProductId(license.getProductId())
                        && lm.isValidVersion(license);
            } catch (Exception e) {
                return false;
            }
        }).collect(Collectors.toList()));
    }

    private static LicensingInfo _getLicensingInfoAndActivate(BonfireCommunication comm)
            throws Exception {
        LicensingInfo result = getLicensingInfo(comm, comm.getAccount().getSystemId());
        if (null != result) {
            activateLicensingInfo(result);
        }
        return result;
    }

    /**
     * The account, including its system id, is persisted before activation, so the choice is kept
     * even if activation then fails.
     */
    private static void setAccountAndSystemId(BonfireCommunication comm) throws DamEspException {
        BonfireAccountStorage.persistAccount(comm.getAccount());
        try {
            _getLicensingInfoAndActivate(comm);
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * Captures the current licenses, maintenance end date and subscription flag before any change.
     * Each serial is validated with createAndValidateLicense, and rejected ones are logged and
     * skipped. The survivors go through LicenseUtils.discernSerialNumbers and sortSerialNumbers.
     * The license manager is rewritten only when the serial set, the end date or the subscription
     * flag differs.
     */
    private static void activateLicensingInfo(LicensingInfo info) throws Exception {
        LicenseManagerIF lm = LicenseManagerImpl.getInstance();
        Collection<License> oldLicenses = lm.getLicenses();
        Date maintenanceEndDate = lm.getMaintenanceEndDate();
        Boolean isSubscription = lm.isSubscription();

        List<String> validSns = new ArrayList<>();
        for (String sn : info.getSerialNumbers()) {
            try {
                lm.createAndValidateLicense(sn);
                validSns.add(sn);
            } catch (SerialNumberException e) {
                log.info("ignoring invalid serial number " + sn);
            }
        }

        validSns = LicenseUtils.discernSerialNumbers(validSns);
        LicenseUtils.sortSerialNumbers(validSns);

        // by this point we've already validated all our serial numbers, so we know they'll all be valid
        List<String> oldSns = licensesToSerialNumbers(oldLicenses);
        // Order is ignored in the serial comparison, so a fetch that returns the same serials in a
        // different order with the same date and flag causes no rewrite.
        if (!haveSameElements(oldSns, validSns) ||
            !DateUtils.equal(maintenanceEndDate, info.getMaintenanceEndDate()) ||
            (isSubscription.booleanValue() != info.getMainLicenseSubscription())
           ) {
            lm.setSerialNumbers(licensesToSerialNumbers(oldLicenses), validSns,
                                info.getMaintenanceEndDate(), info.getMainLicenseSubscription());
        }
    }

    /**
     * Returns false as soon as the sizes differ; otherwise it checks that each element of l1
     * occurs in l2. For example, [a, b] and [b, a] match.
     */
    private static boolean haveSameElements(List<String> l1, List<String> l2) {
        if (l1.size() != l2.size()) {
            return false;
        }
        for (String s : l1) {
            if (!l2.contains(s)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A null collection yields an empty list.
     */
    private static List<String> licensesToSerialNumbers(Collection<License> licenses) {
        List<String> result = new ArrayList<String>();
        if (null != licenses) {
            for (License lic : licenses) {
                result.add(lic.getSerialNumber());
            }
        }

        return result;
    }
}
