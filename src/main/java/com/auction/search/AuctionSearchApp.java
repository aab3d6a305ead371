/*
 * Command-line check of the page parser: it fetches the URL in the first argument, saves a copy of
 * the page, parses it into a disabled AuctionItem and prints the result.
 */
package com.auction.search;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.Properties;

public class AuctionSearchApp extends AuctionParser {
    
    static String settingsFile = "EbayDESearchResult.ini";
    
    /** search settings */
    Properties settings = null;


    public AuctionSearchApp() {

        super("EUR\u00a0", "Euro", "Cent");
        
        // Selectors and the page size both come from this file, so it must load before any
        // parsing.
        settings = messages.loadProperties(settingsFile);
        
        setSelectors(settings);
        
        // A missing or non-numeric value throws NumberFormatException.
        resultsPerPage = Integer.parseInt(settings.getProperty("def_results_per_page"));

    }
    
    public static void main(String[] args) throws Exception {

        if (args.length == 0) {
            System.out.println("no url!");
            return;
        }

        System.out.println("start");
        AuctionSearchApp sw = new AuctionSearchApp();

        System.out.println("read page");
        
        String page = sw.readStream(new URL(args[0]).openStream());

        try {

            // The name starts with a random number from 0 to 999, so later runs can overwrite an
            // earlier file. A write failure only prints its stack trace.
            FileOutputStream fos = new FileOutputStream((int)(1000 * Math.random())  + "page.html");
            fos.write(page.getBytes());
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        AuctionItem auction = new AuctionItem();
        auction.setEnabled(false);
        
        sw.parseAuction(page, auction);
        
        System.out.println("auction: " + auction);
    }

}
