package com.dravivo; public class Assignments {}
