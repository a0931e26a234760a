/*
 * The kinds of the salary file's placeholder page (DefaultEmptyPage): VIEW_DATA_PAGE_TYPE shows a
 * "no data" text, NEW_DATA_PAGE_TYPE a card to create the data. The page type travels as an int
 * custom parameter and is looked up again with getPageType(int), which answers null for an unknown
 * type. The type values and image urls are not revealed by any caller: 1 and 2 and the two image
 * paths were chosen.
 */
package kd.swc.hsas.common.enums;

public enum DefaultEmptyPageEnum {

    VIEW_DATA_PAGE_TYPE(1, "/images/pc/emotion/hsas_nodata.png"),
    NEW_DATA_PAGE_TYPE(2, "/images/pc/emotion/hsas_newdata.png");

    private final int pageType;
    private final String imageUrl;

    DefaultEmptyPageEnum(int pageType, String imageUrl) {
        this.pageType = pageType;
        this.imageUrl = imageUrl;
    }

    public int getPageType() {
        return pageType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public static DefaultEmptyPageEnum getPageType(int pageType) {
        for (DefaultEmptyPageEnum value : values()) {
            if (value.pageType == pageType) {
                return value;
            }
        }
        return null;
    }
}
