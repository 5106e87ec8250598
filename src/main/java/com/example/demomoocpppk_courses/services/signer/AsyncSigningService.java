/*
 * Signs certificate PDFs in the background. Each PDF is posted to the e-sign server, the returned
 * bytes are saved, and every state change is recorded in SigningProgressService. When called
 * through the Spring proxy, both public methods return at once and the work runs on another
 * thread, so callers learn the outcome only from SigningProgressService. The batch method marks
 * every file PENDING before signing any and then signs them one after another, so a poll during
 * the batch sees the whole list.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

@Service
public class AsyncSigningService {

    private static final Logger logger = LoggerFactory.getLogger(AsyncSigningService.class);

    private final RestClient restClient = RestClient.create();

    @Value("${esign.url}")
    private String esignUrl;

    @Value("${certificate.dir}")
    private String certificateDir;

    @Autowired
    private SigningProgressService signingProgressService;

    @Async
    public void processMultipleCertificatesAsync(List<Certificate> certificates, String nik, String passphrase) {
        for (Certificate certificate : certificates) {
            signingProgressService.update(certificate.getFilename(), "PENDING", "Waiting to be signed");
        }
        for (Certificate certificate : certificates) {
            signCertificate(certificate, nik, passphrase);
        }
    }

    @Async
    public void signSingleCertificateAsync(Certificate certificate, String nik, String passphrase) {
        signCertificate(certificate, nik, passphrase);
    }

    /**
     * Sends {certificate.dir}/{filename}.pdf to the e-sign server and writes the answer to
     * {certificate.dir}/signed/{filename}.pdf; any failure marks only this certificate FAILED
     */
    private void signCertificate(Certificate certificate, String nik, String passphrase) {
        String filename = certificate.getFilename();
        signingProgressService.update(filename, "PROCESSING", "Signing in progress");
        try {
            byte[] pdf = Files.readAllBytes(Path.of(certificateDir, filename + ".pdf"));
            MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            // A plain ByteArrayResource has no filename, so without this override the part would
            // not be sent as a file named filename.pdf.
            form.add("file", new ByteArrayResource(pdf) {
                @Override
                public String getFilename() {
                    return filename + ".pdf";
                }
            });
            form.add("nik", nik);
            form.add("passphrase", passphrase);

            // retrieve() throws on a 4xx or 5xx answer. A 401, for example, lands in the catch,
            // and the FAILED message carries that status.
            byte[] signed = restClient.post()
                    .uri(esignUrl + "/api/sign/pdf")
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(form)
                    .retrieve()
                    .body(byte[].class);

            Path target = Path.of(certificateDir, "signed", filename + ".pdf");
            // Creates the signed subfolder on first use; if it already exists, nothing happens.
            Files.createDirectories(target.getParent());
            Files.write(target, signed);
            signingProgressService.update(filename, "SUCCESS", "Signed: " + target);
            logger.info("Certificate {} signed", filename);
        } catch (Exception e) {
            logger.error("Certificate {} failed: {}", filename, e.toString());
            signingProgressService.update(filename, "FAILED", e.toString());
        }
    }
}
