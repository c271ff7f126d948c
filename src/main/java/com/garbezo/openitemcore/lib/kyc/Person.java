/*
 * Holds a person's names and identifier, empty by default; identification type starts null.
 */
package com.garbezo.openitemcore.lib.kyc;

public class Person {
    String mFirstname = "";
    String mSurname = "";
    String mIdentifier = "";
    String mIdentificationType;
}
