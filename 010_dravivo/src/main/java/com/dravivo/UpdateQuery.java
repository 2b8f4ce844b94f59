package com.dravivo; public class UpdateQuery {}
