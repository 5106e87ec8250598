/*
 * JPA entity for one certificate row. It holds a database-generated id, the base name of the
 * certificate's PDF, nama, nip, the status number in isActive and the isDeleted flag, each with a
 * plain getter and setter.
 */
package com.example.demomoocpppk_courses.models;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

@Entity
public class Certificate {

    /**
     * With IDENTITY the database assigns the id on insert, so a new Certificate has a null id
     * until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Base name without extension: the signer reads {certificate.dir}/{filename}.pdf, and signing
     * progress is keyed by this value.
     */
    private String filename;

    private String nama;

    private String nip;

    /** The certificate's status */
    private Integer isActive;

    private Boolean isDeleted;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getFilename() { return filename; }

    public void setFilename(String filename) { this.filename = filename; }

    public String getNama() { return nama; }

    public void setNama(String nama) { this.nama = nama; }

    public String getNip() { return nip; }

    public void setNip(String nip) { this.nip = nip; }

    public Integer getIsActive() { return isActive; }

    public void setIsActive(Integer isActive) { this.isActive = isActive; }

    public Boolean getIsDeleted() { return isDeleted; }

    public void setIsDeleted(Boolean isDeleted) { this.isDeleted = isDeleted; }
}
