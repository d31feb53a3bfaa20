package com.cyrobex.tdlink.hm.view;

/**
 * Helper class for data holding.
 */
public class PieSlice  {

    public String label;
    public double value;
    public int color;

}
