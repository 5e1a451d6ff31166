package flipboard.model;

import java.util.Arrays;
import java.util.List;

/**
 * A page layout template: the areas that items fill, as fractions of the page, for each
 * orientation, with the constraints the grouper checks.
 */
public class SectionPageTemplate {
    private final String name;
    public final String description;
    private final List<Area> portraitAreas;
    private final List<Area> landscapeAreas;
    /** How often the template may appear: 0.25 means at most once in four pages, 0 means no limit. */
    public final float maxFrequency;
    /** The kinds of page the template makes; two pages of one kind in a row cost diversity. */
    public final List<String> types;
    private final boolean tweetList;
    private final boolean firstPage;
    private final boolean partnerFirstPage;

    public SectionPageTemplate(String name, String description, float maxFrequency, List<String> types, boolean tweetList,
                               boolean firstPage, boolean partnerFirstPage, List<Area> portraitAreas, List<Area> landscapeAreas) {
        this.name = name;
        this.description = description;
        this.maxFrequency = maxFrequency;
        this.types = types;
        this.tweetList = tweetList;
        this.firstPage = firstPage;
        this.partnerFirstPage = partnerFirstPage;
        this.portraitAreas = portraitAreas;
        this.landscapeAreas = landscapeAreas;
    }

    public String getName() {
        return name;
    }

    public List<Area> getAreas(boolean isPortrait) {
        return isPortrait ? portraitAreas : landscapeAreas;
    }

    public List<Area> getAreas() {
        return portraitAreas;
    }

    public int getNumberOfItems() {
        return portraitAreas.size();
    }

    public boolean getTweetList() {
        return tweetList;
    }

    /** Partner sections (nytLike) have their own choice of opening pages. */
    public boolean isAllowedAsFirstPage(boolean nytLike) {
        return nytLike ? partnerFirstPage : firstPage;
    }

    /** One item's place on the page: x, y, width and height as fractions, per orientation. */
    public static class Area {
        private final float[] portrait;
        private final float[] landscape;
        private final boolean fullBleedPortrait;
        private final boolean fullBleedLandscape;

        public Area(float[] portrait, float[] landscape, boolean fullBleedPortrait, boolean fullBleedLandscape) {
            this.portrait = portrait;
            this.landscape = landscape;
            this.fullBleedPortrait = fullBleedPortrait;
            this.fullBleedLandscape = fullBleedLandscape;
        }

        public boolean getFullBleedPortrait() {
            return fullBleedPortrait;
        }

        public boolean getFullBleedLandscape() {
            return fullBleedLandscape;
        }

        public float getX(boolean isPortrait) {
            return (isPortrait ? portrait : landscape)[0];
        }

        public float getY(boolean isPortrait) {
            return (isPortrait ? portrait : landscape)[1];
        }

        public float getWidth(boolean isPortrait) {
            return (isPortrait ? portrait : landscape)[2];
        }

        public float getHeight(boolean isPortrait) {
            return (isPortrait ? portrait : landscape)[3];
        }

        public float getX() {
            return getX(true);
        }

        public float getWidth() {
            return getWidth(true);
        }

        public float getHeight() {
            return getHeight(true);
        }

        @Override
        public String toString() {
            return Arrays.toString(portrait) + Arrays.toString(landscape);
        }
    }
}
