/*
 * Empty class with no fields or methods.
 */
package com.mirarix.zbaboIM.service;

public class GcmIntentService {}
