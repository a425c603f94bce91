/*
 * Gateway for a MyStrom button that maps its press, double-press and long-press events to macro
 * ids. The ids are read from and written to the macropressed, macrodouble and macrolong XML
 * elements. initialize starts a ButtonBroker, whose web server calls triggerMacro with the event
 * name. triggerMacro picks the matching id and runs that macro on the thread pool.
 * hasExtraSettings and getExtraInfo report when the socket broker on port 7980 cannot be opened.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.gateway.RestGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class MyStromButtonDevice extends RestGateway
    {
        private String pressMacro;
        private String doubleMacro;
        private String longMacro;
        private boolean initialized=false;


        public MyStromButtonDevice()
            {
            }

        /**
         * Creates the button from its XML element, including the macro ids.
         *
         * @param node the button element
         */
        public MyStromButtonDevice(Node node)
            {
                // A missing element leaves the matching macro id null.
                super(node);
                if (XmlUtils.hasElement(node, "macropressed", String.class)) {
            pressMacro= XmlUtils.getElementText(node, "macropressed");
        }
        if (XmlUtils.hasElement(node, "macrodouble", String.class)) {
            doubleMacro= XmlUtils.getElementText(node, "macrodouble");
        }
        if (XmlUtils.hasElement(node, "macrolong", String.class)) {
            longMacro= XmlUtils.getElementText(node, "macrolong");
        }
        }

        /**
         * An id with no registered macro does nothing; a found macro runs on the thread pool with
         * a null argument, so the caller returns at once.
         */
        private void runMacro(String macroid)
            {
            Macro macro= ControlRegistry.getInstance().findMacro(macroid);

            if (macro!=null)
                {
                    ThreadPool.execute(new TaskBase()
                        {
                            @Override
                            public void execute()
                                {
                                    macro.executeWith(null);
                                }
                        }, "MyStromButton Macro Executor");
                }
            }


        /**
         * Port 80, filled in by ButtonSettings and used by DeviceDiscovery for new buttons.
         */
        public static int defaultPort()
            {
                return 80;
            }

        @Override
        public String getTypeName() {
            return "MyStrom Button";
        }

        @Override
        public boolean hasWorkerThread() {
            return false;
        }


        @Override
        public int getIconResource() {
            return R.drawable.metalic_power;
        }

        @Override
        public String getXmlType() {
            return "MyStromButton";
        }

        @Override
        public EditableItem getEditItem() {
            return new ButtonSettings(this);
        }

        @Override
        public boolean hasExtraSettings() {
            // A null broker means port 7980 could not be opened, which counts as a setting needing
            // attention.
            SocketBroker broker=SocketBroker.open(ButtonBroker.SERVER_PORT1);
            if (broker==null)
                {
                    return true;
                }
            return super.hasExtraSettings();
        }

        @Override
        public String getExtraInfo() {
            // Returns the port message when hasExtraSettings is true and otherwise defers to the
            // superclass.
            if (hasExtraSettings())
                {
                    return "SocketBroker could not connect to port "+ ButtonBroker.SERVER_PORT1;
                }
            return super.getExtraInfo();
        }

        @Override
        public synchronized void initialize()
            {
                // After base initialization, starts the web server on port 8080 that delivers
                // button events.
                super.initialize();
                ButtonBroker broker=new ButtonBroker();
                broker.start();
            }

        @Override
        public void execute(Device2 device, Command command)
            {

            }

        /**
         * Only PowerRequest info is sent; any other info is ignored.
         */
        @Override
        public void setInfo(GatewayInfo info)
            {
                if (info instanceof PowerRequest)
                    {
                        PowerRequest request=(PowerRequest)info;
                        send(request);
                    }
            }

        public String getPressMacro()
            {
                return pressMacro;
            }

    @Override
    public String xmlWithId(String spaces)
        {
        String result="";
        result+=super.xmlWithId(spaces);
        // Null or empty ids are left out; each written element ends with "\n\r".
        if (pressMacro!=null && pressMacro.length()>0)
            {
                result+=spaces+"<macropressed>"+pressMacro+"</macropressed>\n\r";
            }
        if (doubleMacro!=null && doubleMacro.length()>0)
            {
                result+=spaces+"<macrodouble>"+doubleMacro+"</macrodouble>\n\r";
            }
        if (longMacro!=null && longMacro.length()>0)
            {
                result+=spaces+"<macrolong>"+longMacro+"</macrolong>\n\r";
            }

        return result;

    }

        public void setPressMacro(String macroId)
            {
                this.pressMacro = macroId;
            }

        @Override
        public boolean isNetworkAvailable()
            {
                return super.isNetworkAvailable();
            }


        public void setDoubleMacro(String doubleMacro)
            {
                this.doubleMacro = doubleMacro;
            }

        public String getDoubleMacro()
            {
                return doubleMacro;
            }


        public void setLongMacro(String longMacro)
            {
                this.longMacro = longMacro;
            }

        public String getLongMacro()
            {
                return longMacro;
            }

        /**
         * Maps "single" to the press macro, "double" to the double macro and "long" to the long
         * macro; "touch" and any other action name return without running anything.
         */
        public void triggerMacro(String action)
            {
                String macroId=null;
                if ("single".equals(action))
                    {
                        macroId=pressMacro;
                    }
                    else if ("double".equals(action))
                    {
                        macroId=doubleMacro;
                    }
                else if ("long".equals(action))
                    {
                        macroId=longMacro;
                    }
                else if ("touch".equals(action))
                    {
                        // touch events start no macro
                        return;
                    }
                else
                    {
                        return;
                    }
                runMacro(macroId);
            }
    }
