/*
 * Turns the display size and density into pixel sizes for the menu, game board and dialogs. The
 * constructor reads the display size once, subtracts the status bar height from the height,
 * records the density and fills the density table; every getter afterwards works only from those
 * stored values. Layout sizes are fixed fractions of the stored width or height, truncated to int.
 * Text sizes and the dialog separator also look the density up in the table: text sizes divide by
 * a matching density, the separator multiplies by it, and a density with no match leaves the value
 * unscaled.
 */
package com.bradedex.mcg.game;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * This class computes the sizes of the graphical parts of the game from the screen size and density.
 * <p/>
 */
public class Dimensions {

    /**
     * Each constant keys one density factor in densityMap; the getters use them only to look those
     * factors up.
     */
    public enum DENSITY {ldpi, mdpi, hdpi, xhdpi, xxhdpi, xxxhdpi, d1_3, d2_6, d3_5}

    /**
     * Display density, set once in the constructor and compared against the densityMap values by
     * every density-aware getter.
     */
    private double density;
    /**
     * Filled by buildDensityMap; the getters unbox its values for ==, so every constant they look
     * up must keep an entry here.
     */
    private Map<DENSITY, Double> densityMap = new HashMap<>();
    /**
     * Kept for resource lookups in getStatusBarHeight, which the constructor calls while building
     * the instance.
     */
    private Context context;
    /**
     * Usable height in pixels: display height minus status bar height, set once in the
     * constructor.
     */
    private int screenHeight;
    private int screenWidth;


    /**
     * All screen values are read here once and the fields are never reassigned, so an instance
     * keeps the sizes of the moment it was built.
     */
    public Dimensions(Context context, WindowManager windowManager)
    {
        // Must be assigned before getStatusBarHeight runs below, since that method reads resources
        // through this field.
        this.context = context;

        //Get Width and Height of the screen
        Point windowSize = new Point();
        // getSize fills the Point with the display size in pixels.
        windowManager.getDefaultDisplay().getSize(windowSize);

        screenWidth = windowSize.x;
        // Every height fraction below is therefore of the area under the status bar; e.g. a 1920
        // px display with a 72 px bar gives 1848.
        screenHeight = windowSize.y - getStatusBarHeight();

        // Compared with exact equality in the getters below, so only a density equal to one of the
        // map values gets scaled; any other density leaves the result unscaled. The float is read
        // by its decimal value, because widened as it is, 1.3f would not equal the double 1.3.
        density = Double.parseDouble(Float.toString(context.getResources().getDisplayMetrics().density));

        //Build the Density Map
        buildDensityMap();
    }

    public int getScreenWidth()
    {
        return screenWidth;
    }

    public int getScreenHeight()
    {
        return screenHeight;
    }

    /**
     * Pairs each DENSITY constant with its scale factor; the getters test the stored density
     * against these in a fixed order and act on the first match.
     */
    private void buildDensityMap() {
        densityMap.put(DENSITY.ldpi, 0.75);
        densityMap.put(DENSITY.mdpi, 1.0);
        densityMap.put(DENSITY.hdpi, 1.5);
        densityMap.put(DENSITY.xhdpi, 2.0);
        densityMap.put(DENSITY.xxhdpi, 3.0);
        densityMap.put(DENSITY.xxxhdpi, 4.0);
        densityMap.put(DENSITY.d1_3, 1.3);
        densityMap.put(DENSITY.d2_6, 2.6);
        densityMap.put(DENSITY.d3_5, 3.5);
    }

    /**
     * Looks up the platform status bar height dimension by name; getIdentifier returns 0 when no
     * such resource exists, and then the height stays 0 so the full display height is kept.
     */
    public int getStatusBarHeight() {
        int height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
        {
            // getDimensionPixelSize converts the dimension to whole pixels.
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /*************************************************************/
    /*                          MENU                             */
    /*************************************************************/
    public int getMenuOpponentHeight()
    {
        // The four menu section heights, 20% + 15% + 40% + 25%, add up to the whole usable height
        // before truncation, so changing one fraction alone breaks that sum.
        return (int)(screenHeight*0.2);
    }

    public int getMenuPlayerInfoHeight()
    {
        return (int)(screenHeight*0.15);
    }

    public int getMenuCardNbHeight()
    {
        return (int)(screenHeight*0.4);
    }

    public int getMenuOptionsHeight()
    {
        return (int)(screenHeight*0.25);
    }

    /* MENU Details */
    public int getMenuOpponentIconSize()
    {
        // Width-based like the other menu detail sizes; e.g. 1080 px wide gives 324.
        return (int)(screenWidth*0.3);
    }

    public int getMenuOpponentMargins()
    {
        return (int)(screenWidth*0.1);
    }

    public int getMenuOpponentSettingsWidth()
    {
        return (int)(screenWidth*0.4);
    }

    public int getMenuOpponentSettingsHeight()
    {
        // Taken from the width, not the height, so together with getMenuOpponentSettingsWidth the
        // area keeps a 4:1 ratio on every screen; 1080 wide gives 432 by 108.
        return (int)(screenWidth*0.1);
    }

    public int getMenuPlayer1NameFieldWidth()
    {
        return (int)(screenWidth*0.8);
    }

    public int getMenuPlayerNameTextSize()
    {
        // Starts at 3% of the usable height; a matching density then divides it, turning the pixel
        // value into pixels per density unit.
        double textSize = screenHeight*0.03;

        // The branches are tried in order and at most one applies; e.g. height 1848 at density 3.0
        // gives 55.44, divided by 3.0 is 18.48, cut to 18. At an unmatched density such as 2.75
        // the 55.44 is only truncated to 55.
        if (density == densityMap.get(DENSITY.ldpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.ldpi));
        }
        else if (density == densityMap.get(DENSITY.mdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.mdpi));
        }
        else if (density == densityMap.get(DENSITY.hdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.hdpi));
        }
        else if (density == densityMap.get(DENSITY.xhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxxhdpi));
        }
        else if (density == densityMap.get(DENSITY.d1_3))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d1_3));
        }
        else if (density == densityMap.get(DENSITY.d2_6))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d2_6));
        }
        else if (density == densityMap.get(DENSITY.d3_5))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d3_5));
        }

        // A matched value was already truncated by the inner cast, so this cast only changes the
        // result on the unmatched path.
        return (int) textSize;
    }

    public int getMenuCardNbSelectorSize()
    {
        // Same 40% as getMenuCardNbHeight, so the selector is exactly as tall as that menu
        // section.
        return (int)(screenHeight*0.4);
    }

    public int getMenuOptionsPrimarySize()
    {
        // Primary options take 30% of the width and secondary ones 20%; 1080 wide gives 324 and
        // 216.
        return (int)(screenWidth*0.3);
    }

    public int getMenuOptionsSecondarySize()
    {
        return (int)(screenWidth*0.20);
    }

    //How much of the Width do we allocate to the left margin of Button (10%)
    public int getMenuOptionsPrimaryMargins()
    {
        return (int)(screenWidth*0.1);
    }

    public int getMenuOptionsSecondaryMargins()
    {
        // A quarter of the primary margin: 1080 wide gives 27 against 108.
        return (int)(screenWidth*0.025);
    }



    /*************************************************************/
    /*                          GAME                             */
    /*************************************************************/
    /* GAME SIZES */
    public int getUserIconGameTextSize()
    {
        // Same density divide as getMenuPlayerNameTextSize with a 4% base; e.g. 1848 at density
        // 2.0 gives 73.92, then 36.96, then 36.
        double textSize = screenHeight*0.04;

        if (density == densityMap.get(DENSITY.ldpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.ldpi));
        }
        else if (density == densityMap.get(DENSITY.mdpi))
        {
            textSize = (int)
                            (textSize / densityMap.get(DENSITY.mdpi));
        }
        else if (density == densityMap.get(DENSITY.hdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.hdpi));
        }
        else if (density == densityMap.get(DENSITY.xhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxxhdpi));
        }
        else if (density == densityMap.get(DENSITY.d1_3))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d1_3));
        }
        else if (density == densityMap.get(DENSITY.d2_6))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d2_6));
        }
        else if (density == densityMap.get(DENSITY.d3_5))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d3_5));
        }

        return (int) textSize;
    }

    public int getUserIconEndGameTextSize()
    {
        // A 10% base with the same divide; e.g. 1848 at density 1.5 gives 184.8, then 123.2,
        // returned as 123.
        double textSize = screenHeight*0.1;

        if (density == densityMap.get(DENSITY.ldpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.ldpi));
        }
        else if (density == densityMap.get(DENSITY.mdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.mdpi));
        }
        else if (density == densityMap.get(DENSITY.hdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.hdpi));
        }
        else if (density == densityMap.get(DENSITY.xhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxxhdpi));
        }
        else if (density == densityMap.get(DENSITY.d1_3))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d1_3));
        }
        else if (density == densityMap.get(DENSITY.d2_6))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d2_6));
        }
        else if (density == densityMap.get(DENSITY.d3_5))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d3_5));
        }

        return (int) textSize;
    }

    public int getCardNbSelectorTextSize()
    {
        // A 20% base, half of getMenuCardNbSelectorSize; e.g. 1848 at density 2.6 gives 369.6,
        // then about 142.15, returned as 142.
        double textSize = screenHeight*0.2;

        if (density == densityMap.get(DENSITY.ldpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.ldpi));
        }
        else if (density == densityMap.get(DENSITY.mdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.mdpi));
        }
        else if (density == densityMap.get(DENSITY.hdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.hdpi));
        }
        else if (density == densityMap.get(DENSITY.xhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxxhdpi));
        }
        else if (density == densityMap.get(DENSITY.d1_3))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d1_3));
        }
        else if (density == densityMap.get(DENSITY.d2_6))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d2_6));
        }
        else if (density == densityMap.get(DENSITY.d3_5))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d3_5));
        }

        return (int) textSize;
    }



    /*************************************************************/
    /*                       DIALOG RELATED                      */
    /*************************************************************/
    public int getDialogSeparatorHeight()
    {
        // Unlike the text sizes, this multiplies a fixed 2 by the density, so the separator grows
        // on denser screens: 1.3 gives 2.6 cut to 2, 3.5 gives 7, 0.75 gives 1.5 cut to 1, and an
        // unmatched density keeps 2.
        int height = 2;

        if (density == densityMap.get(DENSITY.ldpi))
        {
            height = (int)
                        (height * densityMap.get(DENSITY.ldpi));
        }
        else if (density == densityMap.get(DENSITY.mdpi))
        {
            height = (int)
                        (height * densityMap.get(DENSITY.mdpi));
        }
        else if (density == densityMap.get(DENSITY.hdpi))
        {
            height = (int)
                        (height * densityMap.get(DENSITY.hdpi));
        }
        else if (density == densityMap.get(DENSITY.xhdpi))
        {
            height = (int)
                        (height * densityMap.get(DENSITY.xhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxhdpi))
        {
            height = (int)
                        (height * densityMap.get(DENSITY.xxhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxxhdpi))
        {
            height = (int)
                        (height * densityMap.get(DENSITY.xxxhdpi));
        }
        else if (density == densityMap.get(DENSITY.d1_3))
        {
            height = (int)
                    (height * densityMap.get(DENSITY.d1_3));
        }
        else if (density == densityMap.get(DENSITY.d2_6))
        {
            height = (int)
                    (height * densityMap.get(DENSITY.d2_6));
        }
        else if (density == densityMap.get(DENSITY.d3_5))
        {
            height = (int)
                    (height * densityMap.get(DENSITY.d3_5));
        }

        return height;
    }

    //How much of the Width do we allocate to a dialog option Button (80%)
    public int getDialogOptionWidth()
    {
        return (int)(screenWidth*0.8);
    }

    //How much of the Height do we allocate to a dialog option Button (10%)
    public int getDialogOptionHeight()
    {
        return (int)(screenHeight*0.1);
    }

    //How much of the Width do we allocate to the Dialog Help Image Width
    public int getMenuDialogHelpImageWidth()
    {
        return (int)(screenWidth*0.2);
    }

    //How much of the Width do we allocate to the Dialog Help Image Height
    public int getMenuDialogHelpImageHeight()
    {
        // Width-based like the image width, giving a 4:1 box; 1080 wide gives 216 by 54.
        return (int)(screenWidth*0.05);
    }

    //How much of the Height do we allocate to the Dialog ScrollView Height
    public int getDialogScrollViewHeight()
    {
        return (int)(screenHeight*0.6);
    }

    public int getDialogBigTextSize()
    {
        // A 6% base, twice that of getDialogSmallTextSize; e.g. 1848 at density 3.5 gives 110.88,
        // then 31.68, returned as 31.
        double textSize = screenHeight*0.06;

        if (density == densityMap.get(DENSITY.ldpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.ldpi));
        }
        else if (density == densityMap.get(DENSITY.mdpi))
        {
            textSize = (int)
                            (textSize / densityMap.get(DENSITY.mdpi));
        }
        else if (density == densityMap.get(DENSITY.hdpi))
        {
            textSize = (int)
                            (textSize / densityMap.get(DENSITY.hdpi));
        }
        else if (density == densityMap.get(DENSITY.xhdpi))
        {
            textSize = (int)
                            (textSize / densityMap.get(DENSITY.xhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxhdpi))
        {
            textSize = (int)
                            (textSize / densityMap.get(DENSITY.xxhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxxhdpi))
        {
            textSize = (int)
                            (textSize / densityMap.get(DENSITY.xxxhdpi));
        }
        else if (density == densityMap.get(DENSITY.d1_3))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d1_3));
        }
        else if (density == densityMap.get(DENSITY.d2_6))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d2_6));
        }
        else if (density == densityMap.get(DENSITY.d3_5))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d3_5));
        }

        return (int) textSize;
    }

    public int getDialogSmallTextSize() {
        // Same base and branches as getMenuPlayerNameTextSize, so both always return the same
        // value.
        double textSize = screenHeight*0.03;

        if (density == densityMap.get(DENSITY.ldpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.ldpi));
        }
        else if (density == densityMap.get(DENSITY.mdpi))
        {
            textSize = (int)
                        (textSize / densityMap.get(DENSITY.mdpi));
        }
        else if (density == densityMap.get(DENSITY.hdpi))
        {
            textSize = (int)
                        (textSize / densityMap.get(DENSITY.hdpi));
        }
        else if (density == densityMap.get(DENSITY.xhdpi))
        {
            textSize = (int)
                        (textSize / densityMap.get(DENSITY.xhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxhdpi));
        }
        else if (density == densityMap.get(DENSITY.xxxhdpi))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.xxxhdpi));
        }
        else if (density == densityMap.get(DENSITY.d1_3))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d1_3));
        }
        else if (density == densityMap.get(DENSITY.d2_6))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d2_6));
        }
        else if (density == densityMap.get(DENSITY.d3_5))
        {
            textSize = (int)
                    (textSize / densityMap.get(DENSITY.d3_5));
        }

        return (int) textSize;
    }

    /*************************************************************/
    /*                        GAMEBOARD                          */
    /*************************************************************/
    public int getGameBoardHeight()
    {
        // Board and info panel split the usable height 85/15; 1848 gives 1570 and 277.
        return (int)(screenHeight*0.85);
    }

    public int getGameInfoPanelHeight()
    {
        return (int)(screenHeight*0.15);
    }

    public int getGameInfoPanelMargins()
    {
        // 1.25% of the width cut to whole pixels; 1080 wide gives 13, and four of these go into
        // the spacer width below.
        return (int)(screenWidth*0.0125);
    }

    public int getGameUserIconSize()
    {
        // Returns the smaller of 25% of the width and 15% of the height, so the icon never exceeds
        // the info panel height; a tie takes the height branch. E.g. 1080 by 1848: 270 against
        // 277.2, so 270.
        if ((screenWidth*0.25) >= (screenHeight*0.15))
        {
            return (int) (screenHeight * 0.15);
        }
        else
        {
            return (int)(screenWidth*0.25);
        }
    }

    public int getGameCardWonSize()
    {
        // The smaller of 20% of the width and 10% of the height; 1080 by 1848 gives 216 against
        // 184.8, so 184.
        if ((screenWidth*0.2) >= (screenHeight*0.1))
        {
            return (int) (screenHeight * 0.1);
        }
        else
        {
            return (int)(screenWidth*0.2);
        }
    }

    public int getGameInfoPanelSpacerWidth()
    {
        // Width left after two icons, two won-card slots and four margins. Each truncated term is
        // at most its fraction of the width (50%, 40%, 5%), so the result is never below 5% of the
        // width. E.g. 1080 by 1848: 1080 - 540 - 368 - 52 = 120.
        return screenWidth-(getGameUserIconSize()*2)-(getGameCardWonSize()*2)-(getGameInfoPanelMargins()*4);
    }
}
