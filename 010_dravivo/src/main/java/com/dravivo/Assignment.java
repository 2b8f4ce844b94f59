package com.dravivo; public class Assignment {}
