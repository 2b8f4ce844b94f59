package com.dravivo; public class JoinedReference {}
