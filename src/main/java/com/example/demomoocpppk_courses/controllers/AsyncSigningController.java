/*
 * Exposes HTTP endpoints that start certificate signing and report on it. Batch and single
 * requests are checked for a certificate, a non-blank nik and a non-blank passphrase, then handed
 * to AsyncSigningService, and the response only confirms that signing was started. Progress and
 * summary queries read from SigningProgressService. The two cron endpoints delegate to
 * CronSigningService and choose 200 or 500 from the "success" flag it returns. The controller
 * keeps no state beyond the injected services.
 */
package com.example.demomoocpppk_courses.controllers;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.payloads.requests.AsyncSigningRequest;
import com.example.demomoocpppk_courses.services.scheduler.CronSigningService;
import com.example.demomoocpppk_courses.services.signer.AsyncSigningService;
import com.example.demomoocpppk_courses.services.signer.SigningProgressService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/760JBK6vawB5")
public class AsyncSigningController {

    @Autowired
    private AsyncSigningService asyncSigningService;

    @Autowired
    private SigningProgressService signingProgressService;

    @Autowired
    private CronSigningService cronSigningService;

    /**
     * Process multiple certificates for signing asynchronously
     * POST /batch-sign
     */
    @PostMapping("/batch-sign")
    public ResponseEntity<String> batchSignCertificates(@RequestBody AsyncSigningRequest request) {
        // Checks run in order and the first failure returns 400 with its message. Blank text such
        // as "   " fails the trim test, so a nik of only spaces gives "NIK is required".
        try {
            // Validate input
            if (request.getCertificates() == null || request.getCertificates().isEmpty()) {
                return ResponseEntity.badRequest().body("Certificate list cannot be empty");
            }

            if (request.getNik() == null || request.getNik().trim().isEmpty()) {
                return ResponseEntity.badRequest().body("NIK is required");
            }

            if (request.getPassphrase() == null || request.getPassphrase().trim().isEmpty()) {
                return ResponseEntity.badRequest().body("Passphrase is required");
            }

            // Start async processing
            asyncSigningService.processMultipleCertificatesAsync(
                request.getCertificates(),
                request.getNik(),
                request.getPassphrase()
            );

            // The count comes from the request list, so a batch of 3 reports "started for 3
            // certificates" however many of them later sign successfully.
            return ResponseEntity.ok(
                String.format("Batch signing process started for %d certificates. " +
                            "The process will run asynchronously. Check individual certificate status for progress.",
                            request.getCertificates().size())
            );

        } catch (Exception e) {
            // Any exception raised while validating or starting the batch becomes a 500 whose body
            // carries the exception message.
            return ResponseEntity.internalServerError()
                    .body("Failed to start batch signing process: " + e.getMessage());
        }
    }

    /**
     * Process single certificate for signing asynchronously
     * POST /single-sign
     */
    @PostMapping("/single-sign")
    public ResponseEntity<String> signSingleCertificate(
            @RequestBody Certificate certificate,
            @RequestParam String nik,
            @RequestHeader String passphrase) {
        // Spring rejects a request that has no nik query parameter or no passphrase header before
        // this method runs, so the nik and passphrase checks here mainly catch blank values.
        try {
            // Validate input
            if (certificate == null || certificate.getFilename() == null) {
                return ResponseEntity.badRequest().body("Certificate with valid filename is required");
            }

            if (nik == null || nik.trim().isEmpty()) {
                return ResponseEntity.badRequest().body("NIK is required");
            }

            if (passphrase == null || passphrase.trim().isEmpty()) {
                return ResponseEntity.badRequest().body("Passphrase is required");
            }

            // Start async processing
            asyncSigningService.signSingleCertificateAsync(certificate, nik, passphrase);

            return ResponseEntity.ok(
                String.format("Signing process started for certificate: %s. " +
                            "The process will run asynchronously. Check certificate status for progress.",
                            certificate.getFilename())
            );

        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body("Failed to start signing process: " + e.getMessage());
        }
    }

    /**
     * Get example payload for batch signing
     * POST /example-payload
     */
    @PostMapping("/example-payload")
    public ResponseEntity<AsyncSigningRequest> getExamplePayload() {
        // Builds a fixed sample body with the same shape batch-sign accepts; nothing is stored or
        // signed.
        AsyncSigningRequest example = new AsyncSigningRequest();
        example.setNik("1234567890123456");
        example.setPassphrase("password123");

        Certificate cert1 = new Certificate();
        cert1.setFilename("certificate_001");
        cert1.setNama("John Doe");
        cert1.setNip("198001012005011001");

        Certificate cert2 = new Certificate();
        cert2.setFilename("certificate_002");
        cert2.setNama("Jane Smith");
        cert2.setNip("198502022006022002");

        example.setCertificates(Arrays.asList(cert1, cert2));

        return ResponseEntity.ok(example);
    }

    /**
     * Get real-time progress of signing process
     * GET /progress?filenames=cert1,cert2,cert3
     */
    @GetMapping("/progress")
    public ResponseEntity<Map<String, Object>> getSigningProgress(@RequestParam List<String> filenames) {
        // filenames binds from a comma-separated query value, so ?filenames=a,b gives a
        // two-element list.
        try {
            Map<String, Object> progress = signingProgressService.getSigningProgress(filenames);
            return ResponseEntity.ok(progress);
        } catch (Exception e) {
            // On failure both status endpoints return a 500 with a map holding only an "error"
            // key.
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("error", "Failed to get progress: " + e.getMessage());
            return ResponseEntity.internalServerError().body(errorResponse);
        }
    }

    /**
     * Get overall signing status summary
     * GET /status/all
     */
    @GetMapping("/status/all")
    public ResponseEntity<Map<String, Object>> getAllSigningStatus() {
        try {
            Map<String, Object> status = signingProgressService.getAllSigningStatus();
            return ResponseEntity.ok(status);
        } catch (Exception e) {
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("error", "Failed to get status: " + e.getMessage());
            return ResponseEntity.internalServerError().body(errorResponse);
        }
    }

    /**
     * Echoes the request body back
     * POST /path-post-method-name
     */
    @PostMapping(value = "/path-post-method-name", produces = MediaType.TEXT_PLAIN_VALUE)
    public String postMethodName(@RequestBody String entity) {
        return entity;
    }

    /**
     * Returns an empty string, the parameter is ignored
     * GET /path-get-method-name
     */
    @GetMapping("/path-get-method-name")
    public String getMethodName(@RequestParam String param) {
        return new String();
    }

    /**
     * Auto-sign certificates by status - Called by cron job
     * POST /cron/auto-sign-by-status
     */
    @PostMapping("/cron/auto-sign-by-status")
    public ResponseEntity<Map<String, Object>> cronAutoSignByStatus(
            @RequestParam Integer status,
            @RequestParam String nik,
            @RequestHeader String passphrase) {
        
        // Every return path of executeAutoSigningByStatus puts a Boolean under "success", so the
        // cast and unboxing here always find a value. False, whether from bad input or from an
        // exception, maps to 500 rather than 400.
        Map<String, Object> result = cronSigningService.executeAutoSigningByStatus(status, nik, passphrase);
        
        if ((Boolean) result.get("success")) {
            return ResponseEntity.ok(result);
        } else {
            return ResponseEntity.internalServerError().body(result);
        }
    }

    /**
     * Auto-sign with limit - Called by cron job with batch limit
     * POST /cron/auto-sign-with-limit
     */
    @PostMapping("/cron/auto-sign-with-limit")
    public ResponseEntity<Map<String, Object>> cronAutoSignWithLimit(
            @RequestParam Integer status,
            @RequestParam String nik,
            @RequestHeader String passphrase,
            @RequestParam(required = false, defaultValue = "10") Integer limit) {
        
        // When limit is omitted, 10 is used. The same success-to-status mapping applies, so an
        // invalid limit such as 0 also comes back as 500.
        Map<String, Object> result = cronSigningService.executeAutoSigningWithLimit(status, nik, passphrase, limit);
        
        if ((Boolean) result.get("success")) {
            return ResponseEntity.ok(result);
        } else {
            return ResponseEntity.internalServerError().body(result);
        }
    }
}
