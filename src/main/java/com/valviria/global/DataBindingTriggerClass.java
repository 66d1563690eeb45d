package com.valviria.global;

/**
 * This class is a trigger for Data Binding.
 */
public class DataBindingTriggerClass {}
