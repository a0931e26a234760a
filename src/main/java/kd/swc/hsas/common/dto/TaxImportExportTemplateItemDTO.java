/*
 * One option of the tax import/export template's field pickers (a salary item or a declaration
 * field): its id, name and number. Lists of these are kept in the page cache as fastjson text,
 * which gives the JSON properties id, name and number.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class TaxImportExportTemplateItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
