/*
 * Handles per-device TOTP enrolment and login checks for users of a database that is chosen per
 * request from headers. It also runs a one-time admin secret flow that lives only in memory.
 * authorize, status, updateUser and updateDevice each first build a RepositoryBase from the AIS
 * URL and AIS type headers. authorize then walks a fixed order of checks: admin, new user, reset,
 * user lock, new device, device attempts and lock, unused device, and the confirmation window. It
 * answers with a lowercased status such as new, authorize, skip or a lock. status records a
 * caller's code check against the uuid handed out earlier, and those failure counts drive later
 * device and admin locks.
 */
package cz.jalmenex.ncc.totp;

import com.bastiaanjansen.otp.HMACAlgorithm;
import com.bastiaanjansen.otp.SecretGenerator;
import com.bastiaanjansen.otp.TOTPGenerator;

import cz.jalmenex.ncc.ntp.NtpTimeDto;
import cz.jalmenex.ncc.ntp.SynchronizedClock;
import cz.jalmenex.ncc.token.RepositoryBase;
import cz.jalmenex.ncc.totp.dto.AuthRequest;
import cz.jalmenex.ncc.totp.dto.AuthResponse;
import cz.jalmenex.ncc.totp.dto.AuthStatus;
import cz.jalmenex.ncc.totp.dto.Device;
import cz.jalmenex.ncc.totp.dto.Log;
import cz.jalmenex.ncc.totp.dto.LogStatus;
import cz.jalmenex.ncc.totp.dto.User;
import cz.jalmenex.ncc.util.Utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.codec.binary.Base32;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class TOTPService {
    /**
     * Generated codes are 6 digits, use HMAC-SHA1 and change every 30 seconds, and the same three
     * values are stored on each device and sent in each full response.
     */
    private static final Logger logger = LoggerFactory.getLogger(TOTPService.class);
    private static final String TOTP_ALGORITHM = "SHA1";
    private static final Integer PASS_LENGTH = 6;
    private static final Integer RESET_PASS_LENGTH = 10;
    private static final Integer DURATION = 30;

    /**
     * Minutes after a device's last confirmation during which authorize answers skip instead of
     * asking for a new code.
     */
    private static final Integer ALLOWED_EXTRA_MINUTES = 5;
    /**
     * Failure limit shared by devices (stored count) and admins (in-memory count); reaching it,
     * not exceeding it, locks.
     */
    private static final Integer ALLOWED_ATTEMPTS = 5;

    /**
     * Keys are only the admin uuids placed by saveAdminAttempts, so a hit here is how status tells
     * an admin uuid from a device request id.
     */
    private final ConcurrentMap<String, Integer> failedAttemptsByUid = new ConcurrentHashMap<>();
    /**
     * Maps an admin id (the fixed admin prefix plus the AIS type header) to its single uuid, so
     * every caller with the same AIS type shares one admin counter.
     */
    private final ConcurrentMap<String, String> adminUserMap = new ConcurrentHashMap<>();

    @Autowired
    private SynchronizedClock synchronizedClock;

    /**
     * Inicializuje TOTP generátor s daným secretem, nastaví délku hesla, algoritmus a období.
     */
    private TOTPGenerator init(byte[] secret) {
        // Builds a generator for the given secret with the class's digit count, algorithm and
        // period.
        return new TOTPGenerator.Builder(secret)
                .withHOTPGenerator(b -> {
                    b.withPasswordLength(PASS_LENGTH);
                    b.withAlgorithm(HMACAlgorithm.valueOf(TOTP_ALGORITHM));
                })
                .withPeriod(Duration.ofSeconds(DURATION))
                .build();
    }

    /**
     * Vygeneruje náhodný secret.
     */
    private byte[] generateSecret() {
        // A fresh random secret on each call; every new or reset device gets its own.
        return SecretGenerator.generate();
    }

    /**
     * Vygeneruje aktuální TOTP kód. Pokud generování nebo ověření selže, vrací null.
     */
    private String generateCode(TOTPGenerator totp) {
        // Returns the current code, or null when the library throws IllegalStateException while
        // generating or verifying it.
        try {
            String code = totp.now();
            totp.verify(code);
            return code;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Vytvoří hash zařízení z unikátních údajů pro identifikaci zařízení.
     */
    private String createDeviceHash(String uid, String name, String aisUrl, String aisType, String compName) {
        // Fields are joined with "|" and null fields become the text "null", e.g. uid "a", name
        // "b", URL "u", type "t", computer "c" gives "a|b|u|t|c" before encoding. The result is a
        // reversible Base64url string, not a digest. The same five inputs must reach authorize and
        // updateDevice for both to address the same device.
        String input = uid + "|" + name + "|" + aisUrl + "|" + aisType + "|" + compName;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Vytvoří nového uživatele ze zadaného požadavku.
     */
    private User createNewUser(AuthRequest request) {
        // The creation time comes from the synchronized clock. Any lock time in the request is
        // copied onto the new user.
        User user = new User();
        user.setUserId(request.getUid());
        user.setName(request.getName());
        user.setEmail(request.getEmail());
        user.setPhone(request.getPhone());
        user.setCreatedAt(synchronizedClock.now());
        user.setLockedUntil(request.getLockedUntil());
        return user;
    }

    /**
     * Vytvoří nové zařízení pro daného uživatele.
     */
    private Device createNewDevice(AuthRequest request, String deviceHash) {
        // Also used for reset, so a reset keeps the hash but gets a new secret and a new request
        // id with zero failures.
        byte[] deviceSecret = generateSecret();
        Device device = new Device();
        device.setDeviceHash(deviceHash);
        device.setDeviceSecret(deviceSecret);
        device.setUserId(request.getUid());
        device.setAlgorithm(TOTP_ALGORITHM);
        device.setDigits(PASS_LENGTH);
        device.setPeriod(DURATION);
        device.setRequestId(UUID.randomUUID());
        device.setFailedAttempts(0);
        return device;
    }

    /**
     * Vytvoří datovou základnu na základě URL a typu AIS systému.
     */
    protected RepositoryBase createRepositoryBase(String aisUrl, String aisType) throws SQLException {
        // A new data source is built on each call through Utils; an SQLException propagates to
        // getRepositoryBase.
        return new RepositoryBase(Utils.getDataSource(aisUrl, aisType));
    }

    /**
     * Získá datovou základnu na základě hlaviček v požadavku.
     */
    private RepositoryBase getRepositoryBase(HttpHeaders headers) {
        // All three headers must be present even though only URL and type reach the data source.
        // Missing headers or an SQLException give null, which every caller turns into a 400
        // "invalid headers" reply.
        if (headers.getFirst("X-CGM-AISURL") != null && headers.getFirst("X-CGM-AISTYPE") != null
                && headers.getFirst("X-CGM-COMPNAME") != null) {

            try {
                return createRepositoryBase(headers.getFirst("X-CGM-AISURL"), headers.getFirst("X-CGM-AISTYPE"));
            } catch (SQLException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Vytvoří strukturu pro odpověď autorizace na základě stavu a informací o zařízení.
     */
    private AuthResponse createAuthResponse(boolean needAuth, LogStatus status, User user, Device device) {
        AuthResponse response = new AuthResponse();
        // The enum name is lowercased for the client, e.g. LOCK_DEVICE becomes "lock_device".
        response.setStatus(status.name().toLowerCase(Locale.ROOT));
        // A skip reply carries only the status.
        if (status.equals(LogStatus.SKIP))
            return response;
        if (status == LogStatus.LOCK_USER || status == LogStatus.LOCK_DEVICE) {
            // Only the chosen branch is read, so a user lock may pass a null device and a device
            // lock reads the device's own time.
            response.setLockedUntil(status == LogStatus.LOCK_USER ? user.getLockedUntil() : device.getLockedUntil());
            return response;
        }
        response.setAlgorithm(TOTP_ALGORITHM);
        response.setDigits(PASS_LENGTH);
        response.setPeriods(DURATION);

        // With no user (the admin path) the reply stops after the algorithm settings, and the
        // caller adds secret and uuid itself.
        if (Objects.isNull(user))
            return response;
        // The stored secret bytes are sent as UTF-8 text, and the synchronized local and UTC times
        // let the client line up its code with the server clock.
        response.setSecretCode(new String(device.getDeviceSecret(), StandardCharsets.UTF_8));
        response.setNtpLocalTime(synchronizedClock.now().toString());
        response.setNtpUtcTime(synchronizedClock.utcNow().toString());
        response.setName(user.getName());
        response.setEmail(user.getEmail());
        response.setPhone(user.getPhone());

        // A fresh random uuid is set here. The new-device paths overwrite it with the device
        // request id, while the authorize path stores this one as the request id.
        if (needAuth)
            response.setUuid(UUID.randomUUID().toString());

        // Clamped at zero: with 3 failures the reply says "2", and with 7 it says "0".
        int remainingAttempts = ALLOWED_ATTEMPTS - device.getFailedAttempts();
        response.setRemainingAttempts(String.valueOf(Math.max(remainingAttempts, 0)));

        return response;
    }

    /**
     * Hlavní metoda autorizace, řeší logiku zpracování požadavku uživatele.
     */
    public ResponseEntity<AuthResponse> authorize(HttpHeaders headers, AuthRequest request) {

        RepositoryBase repositoryBase = getRepositoryBase(headers);

        if (repositoryBase == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Neplatné hlavičky");
            return ResponseEntity.badRequest().body(authResponse);
        }

        // Checked before the admin branch, so admin requests must also carry uid and name.
        if (request.getUid() == null || request.getName() == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Uid a jméno je povinné");
            return ResponseEntity.badRequest().body(authResponse);
        }

        String deviceHash = createDeviceHash(request.getUid(),
                request.getName(),
                headers.getFirst("X-CGM-AISURL"),
                headers.getFirst("X-CGM-AISTYPE"),
                headers.getFirst("X-CGM-COMPNAME"));

        // Admin requests skip all user and device handling and go straight to getAdmin.
        if (request.isAdmin()) {
            return getAdmin(headers);
        }

        // Only the first matching user is used in the steps below.
        List<User> users = repositoryBase.getTotpUsers(request.getUid(), request.getName());

        // A first-time user gets a user row, a device, a USER log entry and a new reply whose uuid
        // is the device request id that status will later match.
        if (users.isEmpty()) {
            // new user
            User newUser = createNewUser(request);
            repositoryBase.addTotpUser(newUser);

            Device newDevice = createNewDevice(request, deviceHash);
            repositoryBase.addTotpDevice(newDevice);

            repositoryBase.addTotpLog(new Log(newUser.getUserId(),
                    LogStatus.USER.name(),
                    synchronizedClock.now(),
                    headers.getFirst("X-CGM-COMPNAME")));

            AuthResponse response = createAuthResponse(true, LogStatus.NEW, newUser, newDevice);
            response.setUuid(newDevice.getRequestId().toString());
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // Devices are looked up by hash only; only the first match is used from here on.
        List<Device> devices = repositoryBase.getTotpDevices(deviceHash, null);

        // a locked user or device gets no new secret: its reset goes on to the lock checks below
        boolean locked = (users.get(0).getLockedUntil() != null && synchronizedClock.now().isBefore(users.get(0).getLockedUntil()))
                || (!devices.isEmpty() && (devices.get(0).getFailedAttempts() >= ALLOWED_ATTEMPTS
                || (devices.get(0).getLockedUntil() != null && synchronizedClock.now().isBefore(devices.get(0).getLockedUntil()))));
        // A reset for an unknown device is refused with 400. Otherwise the stored secret is
        // replaced, a RESET log entry is written and the new request id is recorded with state 0
        // and zero failures, which also clears a failure count below the limit.
        if (request.isReset() && !locked) {
            if (devices.isEmpty()) {
                AuthResponse authResponse = new AuthResponse();
                authResponse.setError("Nelze resetovat zařízení, které neexistuje");
                return ResponseEntity.badRequest().body(authResponse);
            }

            // new secret for existing device
            Device newDevice = createNewDevice(request, deviceHash);
            repositoryBase.updateTotpDeviceSecret(newDevice);
            repositoryBase.addTotpLog(new Log(newDevice.getUserId(),
                    LogStatus.RESET.name(),
                    synchronizedClock.now(),
                    headers.getFirst("X-CGM-COMPNAME")));
            AuthResponse response = createAuthResponse(true, LogStatus.NEW, users.get(0), newDevice);
            response.setUuid(newDevice.getRequestId().toString());
            repositoryBase.updateTotpDeviceRequestIdStatus(newDevice.getDeviceHash(),
                    UUID.fromString(response.getUuid()),
                    0,
                    newDevice.getFailedAttempts());
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // A user lock answers lock_user without writing a log entry, and it is checked before any
        // device work.
        if (users.get(0).getLockedUntil() != null && synchronizedClock.now().isBefore(users.get(0).getLockedUntil())) {
            AuthResponse response = createAuthResponse(false, LogStatus.LOCK_USER, users.get(0), null);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // A known user on an unseen computer or database gets a new device, logged as DEVICE.
        if (devices.isEmpty()) {
            // existing user, new device
            Device newDevice = createNewDevice(request, deviceHash);
            repositoryBase.addTotpDevice(newDevice);

            repositoryBase.addTotpLog(new Log(newDevice.getUserId(),
                    LogStatus.DEVICE.name(),
                    synchronizedClock.now(),
                    headers.getFirst("X-CGM-COMPNAME")));

            AuthResponse response = createAuthResponse(true, LogStatus.NEW, users.get(0), newDevice);
            response.setUuid(newDevice.getRequestId().toString());
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // existing user, existing device
        Device existingDevice = devices.get(0);

        // The stored failure count alone locks the device once it reaches 5, whatever its lock
        // time says, until a reset or a success in status brings it back below.
        if (existingDevice.getFailedAttempts() >= ALLOWED_ATTEMPTS) {
            repositoryBase.addTotpLog(new Log(existingDevice.getUserId(),
                    LogStatus.LOCK_DEVICE.name(),
                    synchronizedClock.now(),
                    headers.getFirst("X-CGM-COMPNAME")));
            AuthResponse response = createAuthResponse(false, LogStatus.LOCK_DEVICE, users.get(0), existingDevice);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // A device lock time still in the future also locks the device. Both device locks log
        // LOCK_DEVICE.
        if (existingDevice.getLockedUntil() != null && synchronizedClock.now().isBefore(existingDevice.getLockedUntil())) {
            repositoryBase.addTotpLog(new Log(existingDevice.getUserId(),
                    LogStatus.LOCK_DEVICE.name(),
                    synchronizedClock.now(),
                    headers.getFirst("X-CGM-COMPNAME")));
            AuthResponse response = createAuthResponse(false, LogStatus.LOCK_DEVICE, users.get(0), existingDevice);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // A device that was never requested, confirmed or failed is still unenrolled, so its
        // existing secret and request id are sent again as new.
        if (Objects.isNull(existingDevice.getRequestedAt())
                && Objects.isNull(existingDevice.getConfirmedAt())
                && Objects.isNull(existingDevice.getFailedAt())) {
            repositoryBase.addTotpLog(new Log(existingDevice.getUserId(),
                    LogStatus.DEVICE.name(),
                    synchronizedClock.now(),
                    headers.getFirst("X-CGM-COMPNAME")));

            AuthResponse response = createAuthResponse(true, LogStatus.NEW, users.get(0), existingDevice);
            response.setUuid(existingDevice.getRequestId().toString());

            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        LocalDateTime confirmedAt = existingDevice.getConfirmedAt();
        boolean needAuth;

        if (Objects.isNull(confirmedAt)) {
            needAuth = true;
        } else {
            // Example: confirmed at 10:00, a request at 10:04 gives skip and one at 10:06 needs a
            // code. Exactly 10:05 is not after the limit, so it still skips.
            LocalDateTime validUntil = confirmedAt.plusMinutes(ALLOWED_EXTRA_MINUTES);
            needAuth = synchronizedClock.now().isAfter(validUntil);
        }

        // A password change forces a new code even inside the window, and it is logged as PASSWORD
        // instead of AUTHORIZE.
        if (request.isPasswordChanged()) {
            needAuth = true;
        }

        if (needAuth) {
            AuthResponse response = createAuthResponse(true, LogStatus.AUTHORIZE, users.get(0), existingDevice);
            // The fresh uuid from the reply becomes the device request id with state 0, and status
            // later matches that uuid.
            repositoryBase.updateTotpDeviceRequestIdStatus(existingDevice.getDeviceHash(),
                    UUID.fromString(response.getUuid()),
                    0,
                    existingDevice.getFailedAttempts());

            repositoryBase.addTotpLog(new Log(existingDevice.getUserId(),
                    request.isPasswordChanged() ? LogStatus.PASSWORD.name() :
                            LogStatus.AUTHORIZE.name(),
                    synchronizedClock.now(),
                    headers.getFirst("X-CGM-COMPNAME")));

            return new ResponseEntity<>(response, HttpStatus.OK);
        } else {
            AuthResponse response = createAuthResponse(false, LogStatus.SKIP, users.get(0), existingDevice);

            repositoryBase.addTotpLog(new Log(existingDevice.getUserId(),
                    LogStatus.SKIP.name(),
                    synchronizedClock.now(),
                    headers.getFirst("X-CGM-COMPNAME")));

            return new ResponseEntity<>(response, HttpStatus.OK);
        }
    }

    /**
     * Obsluhuje požadavek na změnu statusu autorizace.
     */
    public ResponseEntity<AuthResponse> status(HttpHeaders headers, AuthStatus status) {

        RepositoryBase repositoryBase = getRepositoryBase(headers);

        if (repositoryBase == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Neplatné hlavičky");
            return ResponseEntity.badRequest().body(authResponse);
        }

        if (status == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Nespecifikovaný požadavek");
            return ResponseEntity.badRequest().body(authResponse);
        }

        if (status.getUuid() == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Neplatný požadavek: chybí uuid");
            return ResponseEntity.badRequest().body(authResponse);
        }

        // Any count of 0 or more means the uuid is a registered admin uuid; device request ids are
        // never stored in this map.
        int adminAttempts = getFailedAttemptsByUid(status.getUuid().toString());

        if (adminAttempts > -1) {
            // The counter updated is the one mapped for this request's AIS type header, and the
            // uuid only decides that this is an admin request. A negative result means no admin is
            // registered for that type.
            int attempts = updateAdminAttempts("cgm_g2_totp_admin|" + headers.getFirst("X-CGM-AISTYPE"), status.isStatus());
            if (attempts < 0) {
                AuthResponse authResponse = new AuthResponse();
                authResponse.setError("Neplatný požadavek pro admin: neplatné uuid");
                return ResponseEntity.badRequest().body(authResponse);
            }
            // Admin results are logged under the user id "admin" using the system clock, not the
            // synchronized one.
            repositoryBase.addTotpLog(new Log("admin",
                    status.isStatus() ? LogStatus.OK.name() : LogStatus.FAIL.name(),
                    LocalDateTime.now(),
                    headers.getFirst("X-CGM-COMPNAME")));

            return ResponseEntity.ok(new AuthResponse());
        }

        // The uuid is looked up as a device request id; an unknown one gives 400.
        List<Device> devices = repositoryBase.getTotpDevices(null, String.valueOf(status.getUuid()));

        if (devices.isEmpty()) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Neplatný požadavek: neplatné uuid");
            return ResponseEntity.badRequest().body(authResponse);
        }

        int failedAttempts = devices.get(0).getFailedAttempts();
        // Success resets failures to 0 and marks state 1, while failure adds one and marks state
        // -1. Example: 4 failures plus one more gives 5, so the next authorize answers
        // lock_device.
        failedAttempts = status.isStatus() ? 0 : failedAttempts + 1;
        repositoryBase.updateTotpDeviceRequestIdStatus(null,
                status.getUuid(),
                status.isStatus() ? 1 : -1,
                failedAttempts);
        repositoryBase.addTotpLog(new Log(devices.get(0).getUserId(),
                status.isStatus() ? LogStatus.OK.name() : LogStatus.FAIL.name(),
                LocalDateTime.now(),
                headers.getFirst("X-CGM-COMPNAME")));
        return ResponseEntity.ok(new AuthResponse());
    }

    /**
     * Získá aktuální čas v UTC a lokálním formátu spolu se stavem synchronizace a zdrojem času.
     */
    public NtpTimeDto getNtpTime() {
        // Reports both clock readings plus whether the clock is synchronized and where its time
        // comes from.
        NtpTimeDto dto = new NtpTimeDto();
        dto.setUtc(synchronizedClock.utcNow().toString());
        dto.setLocal(synchronizedClock.now().toString());
        dto.setSynchronized_(synchronizedClock.isSynchronized());
        dto.setSource(synchronizedClock.getTimeSource());
        dto.setSourceDetail(synchronizedClock.getTimeSourceDetail());
        return dto;
    }

    /**
     * Aktualizuje informace o uživateli.
     */
    public ResponseEntity<AuthResponse> updateUser(HttpHeaders headers, AuthRequest request) {
        RepositoryBase repositoryBase = getRepositoryBase(headers);

        if (repositoryBase == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Neplatné hlavičky");
            return ResponseEntity.badRequest().body(authResponse);
        }

        if (Objects.isNull(request)) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Chybný požadavek");
            return ResponseEntity.badRequest().body(authResponse);
        }
        // Writes whatever the request holds, logs UPDATE_USER and adds a LOCK_USER entry when a
        // lock time is given. Both entries use the system clock.
        repositoryBase.updateTotpUser(request);
        repositoryBase.addTotpLog(new Log(request.getUid(),
                LogStatus.UPDATE_USER.name(),
                LocalDateTime.now(),
                headers.getFirst("X-CGM-COMPNAME")));

        if (request.getLockedUntil() != null) {
            repositoryBase.addTotpLog(new Log(request.getUid(),
                    LogStatus.LOCK_USER.name(),
                    LocalDateTime.now(),
                    headers.getFirst("X-CGM-COMPNAME")));
        }
        return new ResponseEntity<>(new AuthResponse(), HttpStatus.OK);
    }

    /**
     * Aktualizuje zámek zařízení.
     */
    public ResponseEntity<AuthResponse> updateDevice(HttpHeaders headers, AuthRequest request) {
        RepositoryBase repositoryBase = getRepositoryBase(headers);

        if (repositoryBase == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Neplatné hlavičky");
            return ResponseEntity.badRequest().body(authResponse);
        }

        if (Objects.isNull(request)) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Chybný požadavek");
            return ResponseEntity.badRequest().body(authResponse);
        }
        // Built from the same inputs as in authorize, so the lock reaches only the device of that
        // uid, name, database and computer.
        String deviceHash = createDeviceHash(request.getUid(), request.getName(),
                     headers.getFirst("X-CGM-AISURL"),
                     headers.getFirst("X-CGM-AISTYPE"),
                     headers.getFirst("X-CGM-COMPNAME"));
        repositoryBase.getTotpDevices(deviceHash, null);
        // The request lock time is written as given, and a LOCK_DEVICE entry is logged in every
        // case.
        repositoryBase.updateTotpDeviceLock(deviceHash, request.getLockedUntil());
        repositoryBase.addTotpLog(new Log(request.getUid(),
                LogStatus.LOCK_DEVICE.name(),
                LocalDateTime.now(),
                headers.getFirst("X-CGM-COMPNAME")));
        return new ResponseEntity<>(new AuthResponse(), HttpStatus.OK);
    }

    /**
     * Vrátí administrátorský secret a uuid, pokud není překročen maximální počet pokusů.
     */
    public ResponseEntity<AuthResponse> getAdmin(HttpHeaders headers) {
        if (headers.getFirst("X-CGM-AISTYPE") == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Neplatné hlavičky");
            return ResponseEntity.badRequest().body(authResponse);
        }
        String adminUserId = "cgm_g2_totp_admin|" + headers.getFirst("X-CGM-AISTYPE");
        // Once an AIS type has 5 failed admin checks, every further request for it gets 403. Only
        // a success reported through status resets the count.
        if (getAdminAttempts(adminUserId) >= ALLOWED_ATTEMPTS) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setError("Překročen maximální počet pokusů o autorizaci");
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(authResponse);
        }

        // 20 random bytes encode to 32 Base32 characters. A new secret is made on every call and
        // is not stored by this class.
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        Base32 encoder = new Base32();

        AuthResponse response = createAuthResponse(false, LogStatus.ADMIN, null, null);
        response.setSecretCode(encoder.encodeToString(bytes));
        // Later calls for the same AIS type get back the same uuid, so the remaining count
        // reflects earlier failures, e.g. 2 failures give "3".
        String uuid = saveAdminAttempts(adminUserId);
        response.setUuid(uuid);
        response.setRemainingAttempts(String.valueOf(ALLOWED_ATTEMPTS - getAdminAttempts(adminUserId)));
        return ResponseEntity.ok(response);
    }

    /**
     * Zaregistruje nové uuid administrátora s nulovým počtem pokusů, případně vrátí již existující uuid.
     */
    public String saveAdminAttempts(String userId) {
        // A uuid is drawn on every call but kept only on the first registration. The new uuid
        // starts with a count of 0 so that status recognises it.
        String uuid = UUID.randomUUID().toString();
        if (Objects.isNull(adminUserMap.get(userId))) {
            adminUserMap.put(userId, uuid);
            failedAttemptsByUid.put(uuid, 0);
        } else
            uuid = adminUserMap.get(userId);
        return uuid;
    }

    /**
     * Aktualizuje počet neúspěšných pokusů pro administrátora na základě výsledku autorizace.
     */
    public int updateAdminAttempts(String userId, boolean success) {
        String uuid = adminUserMap.get(userId);
        // Returns -1 when no admin was ever registered for this id.
        if (Objects.isNull(uuid))
            return -1;
        if (success) {
            failedAttemptsByUid.put(uuid, 0);
            return 0;
        }
       // merge adds one and returns the new total, e.g. 4 becomes 5, which getAdmin then treats as
       // locked.
       return failedAttemptsByUid.merge(uuid, 1, Integer::sum);
    }

    /**
     * Získá aktuální počet neúspěšných pokusů pro administrátora.
     */
    public int getAdminAttempts(String userId) {
        String uuid = adminUserMap.get(userId);
        // An unregistered admin counts as zero failures here, unlike getFailedAttemptsByUid.
        if (Objects.isNull(uuid))
            return 0;
        return failedAttemptsByUid.getOrDefault(uuid, 0);
    }

    /**
     * Získá počet neúspěšných pokusů pro dané uuid, nebo -1, pokud uuid není známé.
     */
    public int getFailedAttemptsByUid(String uuid) {
         // Returns -1 for any uuid not issued by saveAdminAttempts, including device request ids.
         return failedAttemptsByUid.getOrDefault(uuid, -1);
    }
}
