/*
 * Carries a list of certificates plus one nik and passphrase, the same arguments
 * AsyncSigningService's batch method takes. Its getters and setters let a JSON object with those
 * three keys bind to it.
 */
package com.example.demomoocpppk_courses.payloads.requests;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;

public class AsyncSigningRequest {

    private List<Certificate> certificates;

    private String nik;

    private String passphrase;

    public List<Certificate> getCertificates() { return certificates; }

    public void setCertificates(List<Certificate> certificates) { this.certificates = certificates; }

    public String getNik() { return nik; }

    public void setNik(String nik) { this.nik = nik; }

    public String getPassphrase() { return passphrase; }

    public void setPassphrase(String passphrase) { this.passphrase = passphrase; }
}
