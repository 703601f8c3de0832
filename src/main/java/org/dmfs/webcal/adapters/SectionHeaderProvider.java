package org.dmfs.webcal.adapters;

public interface SectionHeaderProvider
{
    /**
     * @return An Id for the section of the given item. Consecutive items with the same Id share one section header.
     */
    int getSectionId(Object item);


    /**
     * Receives ids returned by getSectionId. A null or empty title yields a blank placeholder row.
     */
    String getSectionTitle(int sectionID);
}
