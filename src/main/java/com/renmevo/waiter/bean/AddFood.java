package com.renmevo.waiter.bean;

// A dish added to an existing order; ConfirmOrderAty only declares a list of it.
public class AddFood {

}
