// Stand-in for Kiip's me.kiip.sdk.Poptart: a reward to show (the stand-in never has one).
package me.kiip.sdk;

public class Poptart {
}
