/*
 * Registers a group of flight-ticket providers. loadGuiJars builds one parent Provider, registers
 * it and keeps it in the static airlineList. It then creates nine Airline entries, links each to
 * that parent through setParent and registers each one in turn. Each Airline gets its booking-code
 * input from its constructor. BookingScreen later reads that field, casts the order's provider
 * back to Airline and shows its website.
 */
package app.airline;

import app.ExtraField;
import app.ExtraFieldList;
import app.Provider;
import app.ProviderRegistry;

public final class Airline extends Provider {
   /**
    * Web address that BookingScreen shows before the booking code is entered. It is stored as
    * written, with or without a trailing slash.
    */
   public String website;
   /**
    * Parent group from the last loadGuiJars call; it stays null until that method has run.
    */
   public static Provider airlineList;

   public static void loadGuiJars() {
      Provider airlinies = new Provider();
      // Unlike the airlines below, which get fixed codes, the group takes the value of its own
      // hashCode as its type.
      airlinies.type = airlinies.hashCode();
      airlinies.name = "Авиабилеты";
      airlinies.sortOrder = 13;
      // The group is flagged unavailable; the nine airlines attach to it as children.
      airlinies.unavailable = true;
      ProviderRegistry.addProvider(airlinies);
      airlineList = airlinies;
      // Each airline reuses the airLine variable: its fields are set, the parent is linked and the
      // object is registered before a fresh instance replaces it. The sortOrder values 1 to 9
      // follow the creation order.
      Airline airLine = new Airline();
      airLine.name = "Airline One";
      airLine.type = 982;
      airLine.sortOrder = 1;
      airLine.website = "http://www.airline-one.example";
      // Only the first two entries set tariff and minSum, and the sixth sets tariff alone; the
      // others keep whatever Provider gives them.
      airLine.tariff = "3";
      airLine.minSum = 50000;
      airLine.setParent(airlinies);
      ProviderRegistry.addProvider(airLine);
      airLine = new Airline();
      airLine.name = "Airline Two";
      airLine.type = 649;
      airLine.sortOrder = 2;
      airLine.website = "http://www.airline-two.example";
      airLine.tariff = "3";
      airLine.minSum = 15000;
      airLine.setParent(airlinies);
      ProviderRegistry.addProvider(airLine);
      airLine = new Airline();
      airLine.name = "Airline Three";
      airLine.type = 648;
      airLine.sortOrder = 3;
      airLine.website = "http://www.airline-three.example";
      airLine.setParent(airlinies);
      ProviderRegistry.addProvider(airLine);
      airLine = new Airline();
      airLine.name = "Airline Four";
      airLine.type = 298;
      airLine.sortOrder = 4;
      airLine.website = "http://www.airline-four.example";
      airLine.setParent(airlinies);
      ProviderRegistry.addProvider(airLine);
      airLine = new Airline();
      airLine.name = "Airline Five";
      airLine.type = 946;
      airLine.sortOrder = 5;
      airLine.website = "http://www.airline-five.example";
      airLine.setParent(airlinies);
      ProviderRegistry.addProvider(airLine);
      airLine = new Airline();
      airLine.name = "Airline Six";
      airLine.type = 1285;
      airLine.sortOrder = 6;
      airLine.website = "http://www.airline-six.example";
      airLine.tariff = "1";
      airLine.setParent(airlinies);
      ProviderRegistry.addProvider(airLine);
      airLine = new Airline();
      airLine.name = "Airline Seven";
      airLine.type = 1268;
      airLine.sortOrder = 7;
      airLine.website = "http://www.airline-seven.example/";
      airLine.setParent(airlinies);
      ProviderRegistry.addProvider(airLine);
      airLine = new Airline();
      airLine.name = "Airline Eight";
      airLine.type = 20229;
      airLine.sortOrder = 8;
      airLine.website = "http://www.airline-eight.example/";
      airLine.setParent(airlinies);
      ProviderRegistry.addProvider(airLine);
      airLine = new Airline();
      airLine.name = "Airline Nine";
      airLine.type = 20230;
      airLine.sortOrder = 9;
      airLine.website = "http://www.airline-nine.example";
      airLine.setParent(airlinies);
      ProviderRegistry.addProvider(airLine);
   }

   /**
    * Every Airline gets its own field list holding one booking-code field named account, matched
    * against the pattern \w+ (one or more letter, digit or underscore characters). BookingScreen
    * validates this field and sends it as the first field of the order.
    */
   public Airline() {
      this.processor = new ExtraFieldList();
      this.processor.addElement(new ExtraField("account", "\\w+", "Код брони", 15));
      this.setHandlerActive(false);
   }
}
