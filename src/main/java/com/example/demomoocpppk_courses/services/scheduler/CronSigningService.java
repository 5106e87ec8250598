/*
 * Starts batch signing for certificates selected by their isActive value, for scheduled callers.
 * Each method loads every certificate from CertificateRepository and keeps the non-deleted ones
 * whose isActive equals the requested status. It passes them to
 * AsyncSigningService.processMultipleCertificatesAsync and reports the outcome as a map instead of
 * throwing. Both methods catch any exception and still return a map with "success" set to false,
 * so callers always get a "success" entry to branch on. One method signs every match; the other
 * caps the batch at a given limit.
 */
package com.example.demomoocpppk_courses.services.scheduler;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;
import com.example.demomoocpppk_courses.services.signer.AsyncSigningService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CronSigningService {

    private static final Logger logger = LoggerFactory.getLogger(CronSigningService.class);
    /**
     * Pattern for the "timestamp" string put in every result map and in the banner log line; it
     * has second precision and no zone.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private CertificateRepository certificateRepository;

    @Autowired
    private AsyncSigningService asyncSigningService;

    /**
     * Execute auto signing for certificates by status
     * @param status Certificate status to query
     * @param nik NIK for signing
     * @param passphrase Passphrase for signing
     * @return Map with execution result
     */
    public Map<String, Object> executeAutoSigningByStatus(Integer status, String nik, String passphrase) {
        // The timestamp is taken before validation, so even rejected calls report when they ran.
        Map<String, Object> result = new HashMap<>();
        String timestamp = LocalDateTime.now().format(dateFormatter);

        logger.info("=" .repeat(80));
        logger.info("[CRON JOB] STARTING AUTO SIGNING EXECUTION");
        logger.info("Timestamp: {}", timestamp);
        // Only status and nik are logged; the passphrase stays out of every log line in this
        // class.
        logger.info("Status: {}, NIK: {}", status, nik);
        logger.info("=" .repeat(80));

        // Validation checks status, then nik, then passphrase, and each failure returns early with
        // success false, a message and the timestamp. Null is tested before < 1 so a null is never
        // unboxed, and status 0 yields "Invalid status: 0".
        try {
            // Validate input
            if (status == null || status < 1) {
                String errorMsg = "Invalid status: " + status;
                logger.error("[CRON JOB] {}", errorMsg);
                result.put("success", false);
                result.put("message", errorMsg);
                result.put("timestamp", timestamp);
                return result;
            }

            if (nik == null || nik.trim().isEmpty()) {
                String errorMsg = "NIK cannot be empty";
                logger.error("[CRON JOB] {}", errorMsg);
                result.put("success", false);
                result.put("message", errorMsg);
                result.put("timestamp", timestamp);
                return result;
            }

            if (passphrase == null || passphrase.trim().isEmpty()) {
                String errorMsg = "Passphrase cannot be empty";
                logger.error("[CRON JOB] {}", errorMsg);
                result.put("success", false);
                result.put("message", errorMsg);
                result.put("timestamp", timestamp);
                return result;
            }

            // The filter runs in Java over findAll, so every certificate row is loaded on each
            // run. A row qualifies when isActive is non-null and equals status and isDeleted is
            // null or false. For status 2, a row with isActive 2 and isDeleted null is kept, and
            // one with isDeleted true is dropped.
            logger.info("[CRON JOB] Querying certificates with status: {}", status);

            // Query all certificates and filter by status in Java
            List<Certificate> certificates = certificateRepository.findAll().stream()
                    .filter(c -> c.getIsActive() != null && c.getIsActive().equals(status))
                    .filter(c -> c.getIsDeleted() == null || !c.getIsDeleted())
                    .collect(Collectors.toList());

            // Finding none counts as success with certificatesCount 0, so an idle run is not
            // reported as a failure.
            if (certificates == null || certificates.isEmpty()) {
                String infoMsg = "No certificates found with status: " + status;
                logger.warn("[CRON JOB] {}", infoMsg);
                result.put("success", true);
                result.put("message", infoMsg);
                result.put("certificatesCount", 0);
                result.put("status", status);
                result.put("timestamp", timestamp);
                return result;
            }

            logger.info("[CRON JOB] Found {} certificates to process", certificates.size());
            logger.info("[CRON JOB] Certificate details:");
            // Logs each selected id, filename and isActive value before signing starts.
            for (Certificate cert : certificates) {
                logger.info("  - ID: {}, Filename: {}, IsActive: {}", 
                    cert.getId(), cert.getFilename(), cert.getIsActive());
            }

            // Process certificates asynchronously
            logger.info("[CRON JOB] Starting async signing process...");
            // The elapsed time covers only how long processMultipleCertificatesAsync takes to
            // return.
            long startTime = System.currentTimeMillis();

            asyncSigningService.processMultipleCertificatesAsync(certificates, nik, passphrase);

            long elapsedTime = System.currentTimeMillis() - startTime;
            logger.info("[CRON JOB] Async signing initiated successfully");
            logger.info("[CRON JOB] Elapsed time: {} ms", elapsedTime);
            logger.info("[CRON JOB] EXECUTION COMPLETED SUCCESSFULLY");
            logger.info("=" .repeat(80));

            // The reply lists only the id and filename of each certificate. startTime is the epoch
            // milliseconds taken just before signing was started.
            result.put("success", true);
            result.put("message", "Auto signing process initiated for " + certificates.size() + " certificates");
            result.put("certificatesCount", certificates.size());
            result.put("status", status);
            result.put("certificatesList", certificates.stream()
                .map(c -> new HashMap<String, Object>() {{
                    put("id", c.getId());
                    put("filename", c.getFilename());
                }})
                .collect(Collectors.toList()));
            result.put("startTime", startTime);
            result.put("timestamp", timestamp);

            return result;

        } catch (Exception e) {
            // Any exception from the query or from starting the signer lands here, and the result
            // names the exception class under "error" alongside its message.
            logger.error("[CRON JOB] EXCEPTION OCCURRED", e);
            logger.error("[CRON JOB] Error message: {}", e.getMessage());
            logger.error("[CRON JOB] EXECUTION FAILED");
            logger.error("=" .repeat(80));

            result.put("success", false);
            result.put("message", "Auto signing process failed: " + e.getMessage());
            result.put("error", e.getClass().getName());
            result.put("timestamp", timestamp);

            return result;
        }
    }

    /**
     * Execute auto signing with limit
     * @param status Certificate status to query
     * @param nik NIK for signing
     * @param passphrase Passphrase for signing
     * @param limit Maximum number of certificates to process
     * @return Map with execution result
     */
    public Map<String, Object> executeAutoSigningWithLimit(Integer status, String nik, String passphrase, Integer limit) {
        // limit is checked before the query; null, or a value of 0 or less, returns success false,
        // for example "Invalid limit: 0, must be > 0".
        Map<String, Object> result = new HashMap<>();
        String timestamp = LocalDateTime.now().format(dateFormatter);

        logger.info("=" .repeat(80));
        logger.info("[CRON JOB - LIMITED] STARTING AUTO SIGNING EXECUTION");
        logger.info("Timestamp: {}", timestamp);
        logger.info("Status: {}, NIK: {}, Limit: {}", status, nik, limit);
        logger.info("=" .repeat(80));

        try {
            if (limit == null || limit <= 0) {
                String errorMsg = "Invalid limit: " + limit + ", must be > 0";
                logger.error("[CRON JOB - LIMITED] {}", errorMsg);
                result.put("success", false);
                result.put("message", errorMsg);
                result.put("timestamp", timestamp);
                return result;
            }

            // Uses the same selection as the by-status method. A null status matches nothing
            // because equals(null) is false, so the call ends in the no-certificates branch.
            logger.info("[CRON JOB - LIMITED] Querying certificates with status: {}", status);
            
            // Query all certificates and filter by status in Java
            List<Certificate> allCertificates = certificateRepository.findAll().stream()
                    .filter(c -> c.getIsActive() != null && c.getIsActive().equals(status))
                    .filter(c -> c.getIsDeleted() == null || !c.getIsDeleted())
                    .collect(Collectors.toList());

            // As in the by-status method, no match returns success true with a count of 0, though
            // this reply carries no "status" key.
            if (allCertificates == null || allCertificates.isEmpty()) {
                String infoMsg = "No certificates found with status: " + status;
                logger.warn("[CRON JOB - LIMITED] {}", infoMsg);
                result.put("success", true);
                result.put("message", infoMsg);
                result.put("certificatesCount", 0);
                result.put("timestamp", timestamp);
                return result;
            }

            // Limit the number of certificates
            List<Certificate> certificatesToProcess = allCertificates.stream()
                .limit(limit)
                .collect(Collectors.toList());

            // The stream limit keeps the first matches in findAll order. With 25 matches and limit
            // 10, the first 10 are taken and the message reads "10 of 25"; with fewer matches than
            // the limit, all are taken.
            logger.info("[CRON JOB - LIMITED] Total available: {}, Processing: {}", 
                allCertificates.size(), certificatesToProcess.size());

            for (Certificate cert : certificatesToProcess) {
                logger.info("  - ID: {}, Filename: {}", cert.getId(), cert.getFilename());
            }

            // Process certificates asynchronously
            logger.info("[CRON JOB - LIMITED] Starting async signing process...");
            long startTime = System.currentTimeMillis();

            // Only the truncated list goes to the signer; the remaining matches are not sent in
            // this call.
            asyncSigningService.processMultipleCertificatesAsync(certificatesToProcess, nik, passphrase);

            long elapsedTime = System.currentTimeMillis() - startTime;
            logger.info("[CRON JOB - LIMITED] Async signing initiated successfully");
            logger.info("[CRON JOB - LIMITED] Elapsed time: {} ms", elapsedTime);
            logger.info("[CRON JOB - LIMITED] EXECUTION COMPLETED SUCCESSFULLY");
            logger.info("=" .repeat(80));

            // Unlike the by-status reply, this one reports totalAvailable and omits
            // certificatesList and startTime.
            result.put("success", true);
            result.put("message", "Auto signing initiated for " + certificatesToProcess.size() + " of " + allCertificates.size() + " certificates");
            result.put("certificatesCount", certificatesToProcess.size());
            result.put("totalAvailable", allCertificates.size());
            result.put("status", status);
            result.put("timestamp", timestamp);

            return result;

        } catch (Exception e) {
            // Exceptions become a map with success false and the exception class name, the same as
            // in the by-status method.
            logger.error("[CRON JOB - LIMITED] EXCEPTION OCCURRED", e);
            logger.error("[CRON JOB - LIMITED] Error: {}", e.getMessage());
            logger.error("[CRON JOB - LIMITED] EXECUTION FAILED");
            logger.error("=" .repeat(80));

            result.put("success", false);
            result.put("message", "Auto signing process failed: " + e.getMessage());
            result.put("error", e.getClass().getName());
            result.put("timestamp", timestamp);

            return result;
        }
    }
}
