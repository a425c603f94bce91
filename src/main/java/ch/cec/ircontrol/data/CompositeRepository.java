/*
 * Turns two Registry instances into one lookup. Each single-item find asks the primary, and asks
 * the fallback only when the primary returns null. Each array getter returns the primary's items
 * followed by those fallback items that are not already present by equals. findMacro and findSetup
 * always return null without asking either registry, and onEvent and every add method do nothing.
 * The only state is the two delegate references set in the constructor. MacroTask builds one of
 * these over the content store trigger and the setup data manager.
 */
package ch.cec.ircontrol.data;

import android.graphics.Bitmap;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.controls.PictureFile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Read-only view over two registries: lookups try the primary one first and then the fallback,
 * adding entries is ignored.
 */
public class CompositeRepository implements Registry {

    /**
     * Both delegates must be non-null, because every lookup and merge dereferences them without a
     * check.
     */
    private Registry primary, fallback;

    public CompositeRepository( Registry primary, Registry fallback ) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public <T extends Device2> T findDeviceOfType( String id, Class<T> requiredType ) {
        // A null from both delegates yields null. The unchecked cast on return relies on each
        // delegate having already filtered by requiredType.
        Device2 result = primary.findDeviceOfType( id, requiredType );
        if( result == null ) {
            result = fallback.findDeviceOfType( id, requiredType );
        }
        return (T) result;
    }

    @Override
    public Device2 findDevice( String name ) {
        Device2 result = primary.findDevice( name );
        if( result == null ) {
            result = fallback.findDevice( name );
        }
        return result;
    }

    @Override
    public void addDevice( Device2 device ) {
    }

    @Override
    public void addSection( IrProtocol section ) {
    }

    @Override
    public Gateway findGateway( String name ) {
        Gateway result = primary.findGateway( name );
        if( result == null ) {
            result = fallback.findGateway( name );
        }
        return result;
    }

    @Override
    public void addGateway( Gateway gateway ) {
    }

    @Override
    public Macro findMacro( String macroname ) {
        // Macros are not resolved through this view, so callers always get null here whatever the
        // delegates hold.
        return null;
    }

    @Override
    public void onEvent( Macro macro ) {
    }

    @Override
    public void addMacroStep( ScheduledMacro macro ) {
    }

    @Override
    public Bitmap loadBitmap( String filename ) {
        Bitmap result = primary.loadBitmap( filename );
        if( result == null ) {
            result = fallback.loadBitmap( filename );
        }

        return result;
    }

    @Override
    public PageDefinition findSetup( String name ) {
        // Page definitions are not looked up through the delegates either; the result is always
        // null.
        return null;
    }

    @Override
    public void addSetup( PageDefinition setup ) {
    }

    @Override
    public PageFileRef getSetupPart( String name ) {
        PageFileRef result = primary.getSetupPart( name );
        if( result == null ) {
            result = fallback.getSetupPart( name );
        }
        return result;
    }

    @Override
    public void addSetupPart( PageFileRef setupPart ) {
    }

    @Override
    public Gateway[] getGateways() {
        ArrayList<Gateway> items = new ArrayList< >();

        // The primary's items keep their order and come first. Duplicates inside the primary's own
        // array stay, because addAll does no check.
        items.addAll( Arrays.asList( primary.getGateways() ) );

        // A fallback item is added only when no equal item is already listed, so the primary's
        // instance wins. For example, primary [A, B] and fallback [B, C] give [A, B, C]. contains
        // scans the list, so the merge grows with the product of the two sizes.
        for( Gateway item : fallback.getGateways() ) {
            if( !items.contains( item ) ) {
                items.add( item );
            }
        }

        // The array is sized exactly, so toArray fills it in place and returns that array.
        return items.toArray( new Gateway[ items.size() ] );
    }

    @Override
    public Device2[] getDevices() {
        ArrayList<Device2> items = new ArrayList< >();

        items.addAll( Arrays.asList( primary.getDevices() ) );

        for( Device2 item : fallback.getDevices() ) {
            if( !items.contains( item ) ) {
                items.add( item );
            }
        }

        return items.toArray( new Device2[ items.size() ] );
    }

    @Override
    public Macro[] getMacros() {
        ArrayList<Macro> items = new ArrayList< >();

        items.addAll( Arrays.asList( primary.getMacros() ) );

        for( Macro item : fallback.getMacros() ) {
            if( !items.contains( item ) ) {
                items.add( item );
            }
        }

        return items.toArray( new Macro[ items.size() ] );
    }

    @Override
    public PageDefinition[] getSetups() {
        ArrayList<PageDefinition> items = new ArrayList< >();

        items.addAll( Arrays.asList( primary.getSetups() ) );

        for( PageDefinition item : fallback.getSetups() ) {
            if( !items.contains( item ) ) {
                items.add( item );
            }
        }

        return items.toArray( new PageDefinition[ items.size() ] );
    }

    @Override
    public PageFileRef[] getSetupParts() {
        ArrayList<PageFileRef> items = new ArrayList< >();

        items.addAll( Arrays.asList( primary.getSetupParts() ) );

        for( PageFileRef item : fallback.getSetupParts() ) {
            if( !items.contains( item ) ) {
                items.add( item );
            }
        }

        return items.toArray( new PageFileRef[ items.size() ] );
    }

    @Override
    public Gateway[] getGatewaysByDevice( Class<? extends Device2> deviceClass ) {
        ArrayList<Gateway> items = new ArrayList< >();

        // This is the same primary-first merge, applied to the gateways each delegate reports for
        // the given device class.
        items.addAll( Arrays.asList( primary.getGatewaysByDevice( deviceClass ) ) );

        for( Gateway item : fallback.getGatewaysByDevice( deviceClass ) ) {
            if( !items.contains( item ) ) {
                items.add( item );
            }
        }

        return items.toArray( new Gateway[ items.size() ] );

    }

    @Override
    public PictureFile[] getSetupActions( PageFileRef setupPart ) {
        ArrayList<PictureFile> items = new ArrayList< >();

        // The same merge runs per setup part, and the setupPart argument is passed unchanged to
        // both delegates.
        items.addAll( Arrays.asList( primary.getSetupActions( setupPart ) ) );

        for( PictureFile item : fallback.getSetupActions( setupPart ) ) {
            if( !items.contains( item ) ) {
                items.add( item );
            }
        }

        return items.toArray( new PictureFile[ items.size() ] );
    }

    @Override
    public <T extends Gateway> T findGatewayOfType( String id, Class<T> requiredType ) {
        // This goes through this class's own findGateway, not the delegates' typed lookups. If the
        // primary holds a gateway of another type under this id, the fallback is never asked and
        // the result is null. When nothing is found, isInstance(null) is false, so null is
        // returned.
        Gateway result = findGateway( id );
        if( requiredType.isInstance( result ) ) {
            return (T) result;
        }
        return null;
    }
}
